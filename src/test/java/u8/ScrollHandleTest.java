/*
 * Lays out a PDFView with a DefaultScrollHandle attached, drags the handle with synthetic touch
 * events and checks the handle's position and the viewer's positionOffset. Each touch is read as
 * soon as it is delivered. Looper time then covers the snap that follows the release and the
 * handle hiding about a second after it.
 */
package u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrollHandleTest {
    /**
     * Every event is made at the current uptime with x fixed at 600, so only the action and the y
     * coordinate differ between calls.
     */
    public static boolean touch(DefaultScrollHandle handle, int action, float y) {
        long now = SystemClock.uptimeMillis();
        return handle.onTouchEvent(MotionEvent.obtain(now, now, action, 600, y, 0));
    }

    @Test
    public void dragMovesTheHandleAndTheViewerWithIt() {
        PDFView viewer = new PDFView(RuntimeEnvironment.getApplication(), 5, true);
        DefaultScrollHandle handle = new DefaultScrollHandle(RuntimeEnvironment.getApplication());
        handle.setupLayout(viewer);
        viewer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        viewer.layout(0, 0, 600, 1000);
        // After a 600 × 1000 layout the handle is 40 px tall and has a GradientDrawable
        // background.
        assertEquals(40, handle.getHeight());
        assertTrue(handle.getBackground() instanceof GradientDrawable);

        // Setting a scroll position shows the handle, which is what lets it take the touches that
        // follow.
        handle.setScroll(0f);
        assertTrue(handle.shown());
        assertTrue(touch(handle, MotionEvent.ACTION_DOWN, 20));
        // In both moves the handle's top stays 20 px above the finger: y 520 puts it at 500 and y
        // 620 at 600, and the viewer's offset moves with it.
        assertTrue(touch(handle, MotionEvent.ACTION_MOVE, 520));
        assertEquals(500f, handle.getY(), 0.01f);
        assertEquals(0.5f, viewer.positionOffset, 0.001f);
        touch(handle, MotionEvent.ACTION_MOVE, 620);
        assertEquals(600f, handle.getY(), 0.01f);
        assertEquals(0.62f, viewer.positionOffset, 0.001f);

        // Released: the viewer snaps to the nearest page's start, taking the handle along, and the
        // handle hides a second after the snap.
        touch(handle, MotionEvent.ACTION_UP, 620);
        // 1500 ms of looper time covers the snap after release plus the one-second hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0.5f, viewer.positionOffset, 0.001f);
        // The handle's middle lands at 500, which is the 0.5 offset of the 1000 px tall viewer.
        assertEquals(500f, handle.getY() + handle.relativeHandleMiddle, 0.1f);
        assertFalse(handle.shown());
    }
}
