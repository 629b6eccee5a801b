package u7;

import android.graphics.drawable.Drawable;

import com.xiaomi.push.service.k0_2;

import x7.l_2;

/**
 * Target with a fixed size given at construction; it stores the request, and its drawable and
 * lifecycle hooks do nothing unless overridden.
 */
public abstract class a_2
        implements d_2
{
    public final int b;
    public final int c;

    public t7.d_2 d;

    public a_2()
    {
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public a_2(int width, int height)
    {
        if (!l_2.u(width, height))
        {
            k0_2.a("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: ", width,
                    " and height: ", height);
            throw null;
        } else {
            this.b = width;
            this.c = height;
        }

    }

    @Override
    public final void d(t7.d_2 request) {
        this.d = request;
    }

    @Override
    public final t7.d_2 k()
    {
        return d;
    }

    @Override
    public final void f(c_2 cb)
    {
        // Replies at once with the fixed size, before this method returns.
        cb.e(b, c);
    }

    @Override
    public final void m(c_2 cb)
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
    public void a() {}

    @Override
    public void b() {}

    @Override
    public void c() {}
}
