/*
 * A Glide target that reports one fixed size. The constructor checks that size, getSize answers
 * the size callback at once with it, and setRequest and getRequest keep the request Glide hands
 * over. Subclasses supply the resource callbacks. The no-argument constructor asks for the
 * original image size in both dimensions.
 */
package u7;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

/**
 * Target with a fixed size given at construction; it stores the request, and its drawable and
 * lifecycle hooks do nothing unless overridden.
 */
public abstract class CustomTarget
        implements Target<Object>
{
    public final int width;
    public final int height;

    /**
     * Null until Glide calls setRequest.
     */
    public Request request;

    public CustomTarget()
    {
        this(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    public CustomTarget(int width, int height)
    {
        // Both values must be positive or SIZE_ORIGINAL. Anything else, such as 0 or -5, throws
        // here at construction rather than during a load.
        if (!Util.isValidDimensions(width, height))
        {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: " + width
                    + " and height: " + height);
        } else {
            this.width = width;
            this.height = height;
        }

    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public final Request getRequest()
    {
        return request;
    }

    @Override
    public final void getSize(SizeReadyCallback cb)
    {
        // Replies at once with the fixed size, before this method returns.
        cb.onSizeReady(width, height);
    }

    @Override
    public final void removeCallback(SizeReadyCallback cb)
    {
        // Do nothing, this class does not retain size callbacks and so cannot remove them.
    }

    /**
     * The load and lifecycle hooks below are empty, so a subclass overrides only the ones it
     * needs.
     */
    @Override
    public void onLoadStarted(Drawable drawable) {

    }

    @Override
    public void onLoadFailed(Drawable drawable) {

    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}
}
