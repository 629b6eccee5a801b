/*
 * Pins down how ResponseFactory builds a Request from a command frame: the matcher that decides
 * which reply belongs to it, the completion policy, the priority and the five timeout slots. It
 * also checks how ResponseTimer swaps in a caller's timeout.
 */
package app.bluetooth;

import static app.bluetooth.Link.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponseFactoryTest {

    /**
     * Builds the Request for a command and runs its matcher on one reply.
     */
    static boolean matches(int[] command, int... reply) {
        return (Boolean) ResponseFactory.INSTANCE.buildResponse(bytes(command), null).getResponseMatcher().invoke(bytes(reply));
    }

    @Test
    public void repliesMatchTheirCommandPerOpcode() {
        // F3, 0A and F8 need both header bytes echoed.
        assertTrue(matches(new int[]{0xF8, 0x01}, 0xF8, 0x01, 0x05));
        // The second header byte differs, so there is no match.
        assertFalse(matches(new int[]{0xF8, 0x01}, 0xF8, 0x02));
        // A one-byte 0A command has no second byte for the reply to echo, so nothing matches.
        assertFalse(matches(new int[]{0x0A}, 0x0A, 0x00));
        // F6: the command's second byte picks the reply's.
        assertTrue(matches(new int[]{0xF6, 0x02}, 0xF6, 0x03));
        assertFalse(matches(new int[]{0xF6, 0x02}, 0xF6, 0x01));
        // Extra command bytes after the second do not change the expected reply byte.
        assertTrue(matches(new int[]{0xF6, 0x04, 0x00}, 0xF6, 0x01));
        // A second byte with no mapped reply matches nothing, not even an echo.
        assertFalse(matches(new int[]{0xF6, 0x07}, 0xF6, 0x07));
        // 04: 00, 30, 01 or 31 after the opcode.
        assertTrue(matches(new int[]{0x04}, 0x04, 0x31));
        assertFalse(matches(new int[]{0x04}, 0x04, 0x02));
        // Anything else: the opcode alone; an empty command matches nothing.
        assertTrue(matches(new int[]{0x05, 0x03, 0x61}, 0x05, 0x01));
        // The reply's first byte is E1, not 05.
        assertFalse(matches(new int[]{0x05}, 0xE1, 0x05));
        assertFalse(matches(new int[]{}, 0x00));
        // A caller's filter is checked on top.
        Request filtered = ResponseFactory.INSTANCE.buildResponse(bytes(0x02, 0x00), reply -> ((byte[]) reply).length == 3);
        assertFalse((Boolean) filtered.getResponseMatcher().invoke(bytes(0x02, 0x00)));
        assertTrue((Boolean) filtered.getResponseMatcher().invoke(bytes(0x02, 0x00, 0x01)));
    }

    @Test
    public void policiesPrioritiesAndTimeoutsFollowTheOpcode() {
        Request status = ResponseFactory.INSTANCE.buildResponse(bytes(0x01), null);
        assertEquals(CompletionPolicy.SINGLE_RESPONSE, status.getCompletionPolicy());
        assertEquals(Priority.HIGH, status.getPriority());
        Request list = ResponseFactory.INSTANCE.buildResponse(bytes(0x03), null);
        assertEquals(CompletionPolicy.MULTIPLE_RESPONSE, list.getCompletionPolicy());
        assertEquals(Priority.LOW, list.getPriority());
        // 0x48 waits 30000 ms for its response instead of the default 15000.
        assertEquals(30000L, ResponseFactory.INSTANCE.buildResponse(bytes(0x48), null).getTimeouts().getResponseMs());
        Request ack = ResponseFactory.INSTANCE.buildResponse(bytes(0xE5), null);
        assertEquals(CompletionPolicy.WRITE_ACK, ack.getCompletionPolicy());
        // The default slots are 5000, 15000, 10000, 10000 and 60000 ms.
        assertEquals(new CommandTimeouts(5000L, 15000L, 10000L, 10000L, 60000L), ack.getTimeouts());

        // A caller's timeout replaces only the slot its policy waits on.
        assertEquals(new CommandTimeouts(5000L, 700L, 10000L, 10000L, 60000L), ResponseTimer.INSTANCE.withTimeout(bytes(0x02), null, 700L).getTimeouts());
        // 03 takes multiple responses, so 700 replaces the third and fourth slots instead.
        assertEquals(new CommandTimeouts(5000L, 15000L, 700L, 700L, 60000L), ResponseTimer.INSTANCE.withTimeout(bytes(0x03), null, 700L).getTimeouts());
        // E5 completes on the write ack, so only the first slot changes.
        assertEquals(new CommandTimeouts(700L, 15000L, 10000L, 10000L, 60000L), ResponseTimer.INSTANCE.withTimeout(bytes(0xE5), null, 700L).getTimeouts());
        // Swapping the timeout keeps the opcode's priority.
        assertEquals(Priority.LOW, ResponseTimer.INSTANCE.withTimeout(bytes(0x03), null, 700L).getPriority());
    }
}
