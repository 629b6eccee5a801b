package com.github.barteksc.pdfviewer.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stand-in for AndroidPdfViewer's Util (see PDFView): density-independent pixels to pixels.
 */
public abstract class Util {
    public static int getDP(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
