/*
 * A scroll handle for a PDFView. setupLayout picks its side, size and background from the swipe
 * direction and the inverted flag, then adds it and its page-number label to the viewer. The
 * viewer drives it through setScroll and setPageNum, and a drag in onTouchEvent drives the viewer
 * back through setPositionOffset; both paths go through setPosition, which clamps the handle and
 * updates relativeHandleMiddle. pdfView stays null until setupLayout runs, and setPosition,
 * calculateMiddle and destroyLayout use it without a check. The hide runnable is posted by
 * hideDelayed and cancelled when the handle is pressed or scrolled while shown.
 */
package u8;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.Util;

import cn.melmevio.leadeepAI.R;

/**
 * Drag handle along a page viewer's edge. Dragging it scrolls the viewer, and it hides one second
 * after release.
 */
public class DefaultScrollHandle extends RelativeLayout implements ScrollHandle {

    /**
     * Point inside the handle that matches the scroll position, in pixels. getX or getY plus it is
     * the scroll position in viewer pixels.
     */
    public float relativeHandleMiddle = 0;
    /**
     * Offset of the touch from the handle's edge at press time, so a drag keeps the grabbed spot
     * under the finger.
     */
    public float touchOffset;
    public PDFView pdfView;
    public boolean inverted;
    public TextView textView;
    public Context context;
    /**
     * Bound to the looper of the thread that builds the view, so the hide runs there.
     */
    public Handler handler = new Handler();

    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public DefaultScrollHandle(Context context) {
        this(context, false);
    }

    public DefaultScrollHandle(Context context, boolean reverse) {
        super(context);
        this.context = context;
        // In setupLayout, inverted moves the handle to the left edge when swiping vertically, or
        // to the top edge when swiping horizontally.
        this.inverted = reverse;
        this.textView = new TextView(context);
        // Starts hidden; the first setScroll shows it.
        setVisibility(INVISIBLE);
        setTextColor(Color.BLACK);
        setTextSize(16);
    }

    private void setPosition(float offset) {
        // An infinite or NaN offset leaves the handle where it is.
        if (Float.isInfinite(offset) || Float.isNaN(offset)) {
            return;
        }

        float viewSize = pdfView.isSwipeVertical() ? pdfView.getHeight() : pdfView.getWidth();
        // Subtracting the middle turns the scroll position into the handle's leading edge.
        float adjustedOffset = offset - this.relativeHandleMiddle;
        // Keep the handle within the viewer's bounds
        if (adjustedOffset < 0) {
            adjustedOffset = 0;
        } else if (adjustedOffset > viewSize - Util.getDP(context, 40)) {
            adjustedOffset = viewSize - Util.getDP(context, 40);
        }

        if (this.pdfView.isSwipeVertical()) {
            setY(adjustedOffset);
        } else {
            setX(adjustedOffset);
        }

        // calculateMiddle() reads the position that was just set, so it has to run after setX or
        // setY.
        calculateMiddle();
        invalidate();
    }

    @Override
    public void hideDelayed() {
        handler.postDelayed(hideRunnable, 1000);
    }

    @Override
    public void destroyLayout() {
        this.pdfView.removeView(this);
    }

    @Override
    public boolean shown() {
        return getVisibility() == VISIBLE;
    }

    // Rescales the stored offset from the viewer's size to the handle's size
    public final void calculateMiddle() {
        float pos;
        float maxSize;
        int viewerSize;
        if (this.pdfView.isSwipeVertical()) {
            pos = getY();
            maxSize = getHeight();
            viewerSize = this.pdfView.getHeight();
        } else {
            pos = getX();
            maxSize = getWidth();
            viewerSize = this.pdfView.getWidth();
        }
        // Example: viewer 1000 px, handle 40 px, handle top at 480, middle 20. Then (480 + 20) / 1000
        // * 40 keeps it at 20, the handle's midpoint at half scroll.
        this.relativeHandleMiddle = (pos + this.relativeHandleMiddle) / viewerSize * maxSize;
    }

    // Whether the attached viewer has pages that can be scrolled
    public final boolean isPdfViewReady() {
        // When the document fits the view there is nothing to scroll, so the handle leaves touches
        // to the default handling.
        return pdfView != null && pdfView.getPageCount() > 0 && !pdfView.documentFitsView();
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a scrollable viewer the event gets the default handling instead of being
        // consumed here.
        if (!isPdfViewReady()) return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_POINTER_DOWN:  // Fall through
            case MotionEvent.ACTION_DOWN:
                pdfView.stopFling();
                // Cancels a pending hide so the handle stays visible while it is held.
                handler.removeCallbacks(hideRunnable);
                if (pdfView.isSwipeVertical()) {
                    // Example: a press at raw y 530 on a handle whose y is 500 stores 30, so a
                    // move to 630 puts the handle's edge at 600 and the grabbed spot stays under
                    // the finger.
                    touchOffset = event.getRawY() - getY();
                } else {
                    touchOffset = event.getRawX() - getX();
                }
                // Fall through
            case MotionEvent.ACTION_MOVE:
                // A press falls through to here, so it already moves the handle and scrolls the
                // viewer.
                if (pdfView.isSwipeVertical()) {
                    // relativeHandleMiddle is added back because setPosition subtracts it again,
                    // so the raw position minus touchOffset becomes the handle's new edge.
                    setPosition(event.getRawY() - touchOffset + relativeHandleMiddle);
                    // The middle over the handle length gives the scroll fraction, e.g. 20 / 40 =
                    // 0.5.
                    pdfView.setPositionOffset(relativeHandleMiddle / getHeight(), false);
                } else {
                    setPosition(event.getRawX() - touchOffset + relativeHandleMiddle);
                    pdfView.setPositionOffset(relativeHandleMiddle / getWidth(), false);
                }
                return true;

            case MotionEvent.ACTION_CANCEL: // Fall through
            case MotionEvent.ACTION_POINTER_UP: // Fall through
            case MotionEvent.ACTION_UP:
                // Release schedules the hide and lets the viewer snap to a page.
                hideDelayed();
                pdfView.performPageSnap();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setPageNum(int pageNum) {
        String newText = String.valueOf(pageNum);
        // setText runs only when the label actually changes, so an unchanged page number causes no
        // new layout.
        if (!textView.getText().equals(newText)) {
            textView.setText(newText);
        }
    }

    @Override
    public void setScroll(float position) {
        // A visible handle only loses its pending hide; a later hideDelayed() call schedules a new
        // one.
        if (!shown()) {
            show();
        } else {
            handler.removeCallbacks(hideRunnable);
        }

        if (pdfView != null) {
            // position is a fraction of the viewer's length along the scroll axis. Example: 0.5 on
            // a 1000 px viewer gives 500.
            int size = pdfView.isSwipeVertical() ? pdfView.getHeight() : pdfView.getWidth();
            setPosition(size * position);
        }
    }

    public void setTextColor(int textColor) {
        textView.setTextColor(textColor);
    }

    public void setTextSize(int textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    @Override
    public void setupLayout(PDFView viewer) {
        int align;
        int width;
        int height;

        boolean isVertical = viewer.isSwipeVertical();

        Drawable background;
        if (isVertical) {
            if (inverted) {
                align = ALIGN_PARENT_LEFT;
                background = ContextCompat.getDrawable(context, R.drawable.scroll_handle_left);
            } else {
                align = ALIGN_PARENT_RIGHT;
                background = ContextCompat.getDrawable(context, R.drawable.scroll_handle_right);
            }
            // 65 dp across and 40 dp along the scroll axis. The 40 dp matches the clamp in
            // setPosition; the horizontal branch swaps the two values.
            width = 65;
            height = 40;
        } else {
            width = 40;
            height = 65;
            if (inverted) {
                align = ALIGN_PARENT_TOP;
                background = ContextCompat.getDrawable(context, R.drawable.scroll_handle_top);
            } else {
                align = ALIGN_PARENT_BOTTOM;
                background = ContextCompat.getDrawable(context, R.drawable.scroll_handle_bottom);
            }
        }
        this.setBackground(background);

        LayoutParams lp = new LayoutParams(Util.getDP(context, width), Util.getDP(context, height));
        lp.setMargins(0, 0, 0, 0);

        LayoutParams tvlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The page label is centred inside the handle.
        addView(textView, tvlp);
        lp.addRule(align);

        viewer.addView(this, lp);
        // pdfView is set only after the handle has been added to the viewer. The methods that read
        // it without a check need setupLayout to have run first.
        this.pdfView = viewer;
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }
}
