package p8;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import u8.b_2;

/**
 * A plain page viewer: it keeps a page count and a scroll position, as a fraction of the way from
 * the first page to the last; each page is as long as the viewer. Its scroll handle is the child
 * that adds itself to it.
 */
public class e_2 extends RelativeLayout {
    public final int pageCount;
    public final boolean swipeVertical;
    public float positionOffset;
    public b_2 handle;
    /**
     * The snap to a page in progress, if any.
     */
    public ValueAnimator snap;

    public e_2(Context context, int pageCount, boolean swipeVertical) {
        super(context);
        this.pageCount = pageCount;
        this.swipeVertical = swipeVertical;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof b_2) {
            handle = (b_2) child;
        }
    }

    public boolean G() {
        return swipeVertical;
    }

    public int getPageCount() {
        return pageCount;
    }

    // The whole document fits in the viewer, so there is nothing to scroll.
    public boolean m() {
        return pageCount <= 1;
    }

    // Stops the viewer's own movement, so a finger on the handle takes over.
    public void d0() {
        if (snap != null) {
            snap.cancel();
        }
    }

    public void a0(float offset, boolean moveHandle) {
        positionOffset = Math.max(0f, Math.min(1f, offset));
        if (moveHandle && handle != null) {
            handle.setScroll(positionOffset);
        }
    }

    // Moves to the start of the nearest page, taking the handle along; the handle hides later.
    public void W() {
        if (m()) {
            return;
        }
        float target = Math.round(positionOffset * (pageCount - 1)) / (float) (pageCount - 1);
        d0();
        snap = ValueAnimator.ofFloat(positionOffset, target);
        snap.addUpdateListener(animation -> a0((Float) animation.getAnimatedValue(), true));
        snap.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (handle != null) {
                    handle.a();
                }
            }
        });
        snap.start();
    }
}
