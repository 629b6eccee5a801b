package com.github.barteksc.pdfviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import u8.ScrollHandle;

/**
 * Stand-in for AndroidPdfViewer's PDFView, whose renderer is the native pdfium library that can't
 * run here; only the members the scroll handle calls. A plain page viewer: it keeps a page count
 * and a scroll position, as a fraction of the way from the first page to the last; each page is
 * as long as the viewer. Its scroll handle is the child that adds itself to it.
 */
public class PDFView extends RelativeLayout {
    public final int pageCount;
    public final boolean swipeVertical;
    public float positionOffset;
    public ScrollHandle handle;
    /**
     * The snap to a page in progress, if any.
     */
    public ValueAnimator snap;

    /**
     * Page count and orientation come in here; the library's PDFView takes a Context and
     * AttributeSet and gets both from the loaded document and its configurator.
     */
    public PDFView(Context context, int pageCount, boolean swipeVertical) {
        super(context);
        this.pageCount = pageCount;
        this.swipeVertical = swipeVertical;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof ScrollHandle) {
            handle = (ScrollHandle) child;
        }
    }

    public boolean isSwipeVertical() {
        return swipeVertical;
    }

    public int getPageCount() {
        return pageCount;
    }

    // The whole document fits in the viewer, so there is nothing to scroll.
    public boolean documentFitsView() {
        // Judged by page count alone; the library compares the document's length with the view's
        // size.
        return pageCount <= 1;
    }

    // Stops the viewer's own movement, so a finger on the handle takes over.
    public void stopFling() {
        if (snap != null) {
            snap.cancel();
        }
    }

    public void setPositionOffset(float offset, boolean moveHandle) {
        positionOffset = Math.max(0f, Math.min(1f, offset));
        if (moveHandle && handle != null) {
            handle.setScroll(positionOffset);
        }
    }

    // Moves to the start of the nearest page, taking the handle along; the handle hides later.
    public void performPageSnap() {
        if (documentFitsView()) {
            return;
        }
        float target = Math.round(positionOffset * (pageCount - 1)) / (float) (pageCount - 1);
        stopFling();
        snap = ValueAnimator.ofFloat(positionOffset, target);
        snap.addUpdateListener(animation -> setPositionOffset((Float) animation.getAnimatedValue(), true));
        snap.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (handle != null) {
                    handle.hideDelayed();
                }
            }
        });
        snap.start();
    }
}
