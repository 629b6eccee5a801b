package u7;

import android.graphics.drawable.Drawable;

import q7.l_2;

import v7.b_2;

public interface d_2
        extends l_2
{
    void f(c_2 cb);

    /**
     * Implementations that never keep size callbacks may leave this empty.
     */
    void m(c_2 cb);

    void l(Drawable drawable);

    void h(Drawable drawable);

    void j(Drawable drawable);

    void e(Object resource, b_2 transition);

    void d(t7.d_2 request);

    t7.d_2 k();
}
