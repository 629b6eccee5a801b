/*
 * Exposes a method channel through which Flutter code asks for an install query result keyed by an
 * app key. Attaching registers the channel and keeps the application context. Each getInstallQuery
 * call builds an InstallQuery with that context and replies with the string it delivers. Detaching
 * unregisters the handler.
 */
package app.flutter.plugin;

import android.content.Context;

import app.install.InstallQuery;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class InstallQueryPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;

    public Context context;

    /**
     * Returns Unit so that it can serve as the body of the query's callback lambda.
     */
    public static final Unit replySuccess(MethodChannel.Result result, String value) {
        result.success(value);
        return Unit.INSTANCE;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "dankex_flutter_plugin");
        channel.setMethodCallHandler(this);

        context = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = channel;
        if (methodChannel == null) {
            // Reached only if detaching happens before attaching, and it throws.
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            methodChannel = null;
        }
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, "getInstallQuery")) {
            String key = call.argument("appkey");
            // Without an appkey argument, nothing is sent back on result.
            if (key != null) {
                Context appContext = context;
                if (appContext == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("context");
                    appContext = null;
                }
                // The value is cast to String before being passed to Flutter.
                new InstallQuery(appContext, key).query(value -> replySuccess(result, (String) value));
            }
        } else {
            result.notImplemented();
        }
    }
}
