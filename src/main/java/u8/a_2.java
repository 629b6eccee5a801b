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

import cn.melmevio.leadeepAI.R;

import p8.e_2;

import w8.f_2;

/**
 * Drag handle along a page viewer's edge. Dragging it scrolls the viewer, and it hides one second
 * after release.
 */
public class a_2 extends RelativeLayout implements b_2 {

    /**
     * Point inside the handle that matches the scroll position, in pixels. getX or getY plus b is
     * the scroll position in viewer pixels.
     */
    public float b = 0;
    /**
     * Offset of the touch from the handle's edge at press time, so a drag keeps the grabbed spot
     * under the finger.
     */
    public float g;
    public e_2 f;
    public boolean e;
    public TextView c;
    public Context d;
    public Handler h = new Handler();

    public Runnable i = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public a_2(Context context) {
        this(context, false);
    }

    public a_2(Context context, boolean reverse) {
        super(context);
        this.d = context;
        this.e = reverse;
        this.c = new TextView(context);
        setVisibility(INVISIBLE);
        setTextColor(Color.BLACK);
        setTextSize(16);
    }

    private void setPosition(float offset) {
        if (Float.isInfinite(offset) || Float.isNaN(offset)) {
            return;
        }

        float viewSize = f.G() ? f.getHeight() : f.getWidth();
        float adjustedOffset = offset - this.b;
        // Keep the handle within the viewer's bounds
        if (adjustedOffset < 0) {
            adjustedOffset = 0;
        } else if (adjustedOffset > viewSize - f_2.a(this.d, 40)) {
            adjustedOffset = viewSize - f_2.a(this.d, 40);
        }

        if (this.f.G()) {
            setY(adjustedOffset);
        } else {
            setX(adjustedOffset);
        }

        // d() reads the position that was just set, so it has to run after setX or setY.
        d();
        invalidate();
    }

    @Override
    public void a() {
        h.postDelayed(i, 1000);
    }

    @Override
    public void b() {
        this.f.removeView(this);
    }

    @Override
    public boolean c() {
        return getVisibility() == VISIBLE;
    }

    // Rescales the stored offset from the viewer's size to the handle's size
    public final void d() {
        float pos;
        float maxSize;
        int condition;
        if (this.f.G()) {
            pos = getY();
            maxSize = getHeight();
            condition = this.f.getHeight();
        } else {
            pos = getX();
            maxSize = getWidth();
            condition = this.f.getWidth();
        }
        // Example: viewer 1000 px, handle 40 px, handle top at 480, b 20. Then (480 + 20) / 1000 *
        // 40 keeps b at 20, the handle's midpoint at half scroll.
        this.b = (pos + this.b) / (float)condition * maxSize;
    }

    // Whether the attached viewer has pages that can be scrolled
    public final boolean e() {
        return f != null && f.getPageCount() > 0 && !f.m();
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a scrollable viewer the event gets the default handling instead of being
        // consumed here.
        if (!e()) return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_POINTER_DOWN:  // Fall through
            case MotionEvent.ACTION_DOWN:
                f.d0();
                // Cancels a pending hide so the handle stays visible while it is held.
                h.removeCallbacks(i);
                if (f.G()) {
                    g = event.getRawY() - getY();
                } else {
                    g = event.getRawX() - getX();
                }
                // Fall through
            case MotionEvent.ACTION_MOVE:
                // A press falls through to here, so it already moves the handle and scrolls the
                // viewer.
                if (f.G()) {
                    setPosition(event.getRawY() - g + b);
                    // b over the handle length gives the scroll fraction, e.g. 20 / 40 = 0.5.
                    f.a0(b / getHeight(), false);
                } else {
                    setPosition(event.getRawX() - g + b);
                    f.a0(b / getWidth(), false);
                }
                return true;

            case MotionEvent.ACTION_CANCEL: // Fall through
            case MotionEvent.ACTION_POINTER_UP: // Fall through
            case MotionEvent.ACTION_UP:
                a();
                f.W();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setPageNum(int pageNum) {
        String newText = String.valueOf(pageNum);
        if (!c.getText().equals(newText)) {
            c.setText(newText);
        }
    }

    @Override
    public void setScroll(float position) {
        // A visible handle only loses its pending hide; a later a() call schedules a new one.
        if (!c()) {
            show();
        } else {
            h.removeCallbacks(i);
        }

        if (f != null) {
            int size = f.G() ? f.getHeight() : f.getWidth();
            setPosition(size * position);
        }
    }

    public void setTextColor(int textColor) {
        c.setTextColor(textColor);
    }

    public void setTextSize(int textSize) {
        c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    @Override
    public void setupLayout(e_2 viewer) {
        int align;
        int width;
        int height;

        boolean isVertical = viewer.G();

        Drawable background;
        if (isVertical) {
            if (e) {
                align = ALIGN_PARENT_LEFT;
                background = ContextCompat.getDrawable(d, R.drawable.scroll_handle_left);
            } else {
                align = ALIGN_PARENT_RIGHT;
                background = ContextCompat.getDrawable(d, R.drawable.scroll_handle_right);
            }
            width = 65;
            height = 40;
        } else {
            width = 40;
            height = 65;
            if (e) {
                align = ALIGN_PARENT_TOP;
                background = ContextCompat.getDrawable(d, R.drawable.scroll_handle_top);
            } else {
                align = ALIGN_PARENT_BOTTOM;
                background = ContextCompat.getDrawable(d, R.drawable.scroll_handle_bottom);
            }
        }
        this.setBackground(background);

        LayoutParams lp = new LayoutParams(f_2.a(d, width), f_2.a(d, height));
        lp.setMargins(0, 0, 0, 0);

        LayoutParams tvlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which turns the rule on.
        tvlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(c, tvlp);
        lp.addRule(align);

        viewer.addView(this, lp);
        this.f = viewer;
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }
}
