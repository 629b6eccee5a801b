package u7;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

/**
 * Target with a fixed size given at construction; it stores the request, and its drawable and
 * lifecycle hooks do nothing unless overridden.
 */
public abstract class a_2
        implements d_2
{
    public final int b;
    public final int c;

    public Request d;

    public a_2()
    {
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public a_2(int width, int height)
    {
        if (!Util.isValidDimensions(width, height))
        {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + width
                    + " and height: " + height);
        } else {
            this.b = width;
            this.c = height;
        }

    }

    @Override
    public final void d(Request request) {
        this.d = request;
    }

    @Override
    public final Request k()
    {
        return d;
    }

    @Override
    public final void f(SizeReadyCallback cb)
    {
        // Replies at once with the fixed size, before this method returns.
        cb.onSizeReady(b, c);
    }

    @Override
    public final void m(SizeReadyCallback cb)
    {
        // Do nothing, this class does not retain size callbacks and so cannot remove them.
    }

    @Override
    public void h(Drawable drawable) {

    }

    @Override
    public void j(Drawable drawable) {

    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}
}
