/*
 * Checks the size contract of CustomTarget: getSize hands the callback the width and height given
 * at construction, and a size that is neither positive nor the original-size marker is refused
 * with Glide's message.
 */
package u7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FixedSizeTargetTest {
    /**
     * The load callbacks are left empty because only the size handling is under test.
     */
    public static CustomTarget target(int width, int height) {
        return new CustomTarget(width, height) {
            @Override
            public void onLoadCleared(Drawable drawable) {
            }

            @Override
            public void onResourceReady(Object resource, Transition transition) {
            }
        };
    }

    @Test
    public void sizeRequestsAreAnsweredAndInvalidSizesRefused() {
        List<String> sizes = new ArrayList<>();
        // The callback runs before getSize returns, so the list is already filled when the next
        // line checks it.
        target(320, 240).getSize((width, height) -> sizes.add(width + "x" + height));
        assertEquals(List.of("320x240"), sizes);

        // A zero width is refused in the constructor, so no target object is ever made.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> target(0, 240));
        assertEquals("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: 0 and height: 240",
                refused.getMessage());
    }
}
