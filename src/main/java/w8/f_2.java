package w8;

import android.content.Context;
import android.util.TypedValue;

/**
 * Density-independent pixels to pixels.
 */
public abstract class f_2 {
    public static int a(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
