package app.install;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the install-attribution SDK (its service can't be had): it keeps the install query
 * the service holds for each app key and answers a query from it; an install it holds none for
 * gets "".
 */
public final class InstallQuery {
    public static final Map<String, String> installQueries = new HashMap<>();
    private final String appKey;

    public InstallQuery(Context context, String appKey) {
        this.appKey = appKey;
    }

    public void query(Function1<Object, Unit> callback) {
        String query = installQueries.get(appKey);
        callback.invoke(query != null ? query : "");
    }
}
