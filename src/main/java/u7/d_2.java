package u7;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

public interface d_2
        extends LifecycleListener
{
    void f(SizeReadyCallback cb);

    /**
     * Implementations that never keep size callbacks may leave this empty.
     */
    void m(SizeReadyCallback cb);

    void l(Drawable drawable);

    void h(Drawable drawable);

    void j(Drawable drawable);

    void e(Object resource, Transition transition);

    void d(Request request);

    Request k();
}
