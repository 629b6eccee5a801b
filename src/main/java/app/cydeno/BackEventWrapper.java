/*
 * Copies the four values of a platform BackEvent into a plain object that back handlers can
 * receive. wrap is the only place that reads from BackEvent, a platform class available from API
 * 34.
 */
package app.cydeno;

import android.window.BackEvent;

/**
 * A platform BackEvent's values, as back handlers receive them.
 */
public final class BackEventWrapper {
    public final float touchX;
    public final float touchY;
    public final float progress;
    public final int swipeEdge;

    public BackEventWrapper(float touchX, float touchY, float progress, int swipeEdge) {
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
    }

    /**
     * swipeEdge keeps the platform's edge constant, and progress keeps the platform's 0-to-1
     * value.
     */
    public static BackEventWrapper wrap(BackEvent backEvent) {
        return new BackEventWrapper(backEvent.getTouchX(), backEvent.getTouchY(), backEvent.getProgress(), backEvent.getSwipeEdge());
    }
}
