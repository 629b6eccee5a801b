/*
 * Builds one FileManager over one WriteController that share a hand-run timer, and gives tests the
 * verbs that drive them: send, ack, reply and advance. Timers are held as (due time, block) pairs
 * that advance fires in due order. Every write report is passed back into the manager, so the two
 * layers stay in step as they would on a device.
 */
package app.bluetooth;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The command layer joined as BluetoothManager2 joins it (FileManager over WriteController), with
 * a hand-driven clock standing in for the main looper and a recorded GATT writer.
 */
final class Link {
    long now;
    final List<Object[]> timers = new ArrayList<>();
    final List<byte[]> written = new ArrayList<>();
    final List<Command> recovered = new ArrayList<>();
    final List<CommandWriteResult> reports = new ArrayList<>();
    /**
     * Returns a cancel action that removes exactly this entry, so cancelling a fired or already
     * removed timer does nothing.
     */
    final CommandSender timer = (delayMs, block) -> {
        Object[] entry = {now + delayMs, block};
        timers.add(entry);
        return () -> timers.remove(entry);
    };
    /**
     * The writer's current command always comes from the supplier as Command(1, 1). Written frames
     * and recovered commands are recorded for the asserts.
     */
    final WriteController writer = new WriteController(() -> new Command(1L, 1L), bytes -> written.add((byte[]) bytes),
            timer, 0L, result -> report((CommandWriteResult) result), command -> recovered.add((Command) command), 8, null);
    /**
     * Any error the manager reports throws an AssertionError, so it fails the test.
     */
    final FileManager manager = new FileManager(() -> now, Function0::invoke, timer, writer, 1L, 1L, error -> {
        throw new AssertionError(error);
    });

    Unit report(CommandWriteResult result) {
        reports.add(result);
        // Passes the writer's report back to the manager with its request id and generations.
        manager.onWriteResult(result.getRequestId(), result.isSuccessful(), result.getSessionGeneration(), result.getConnectionGeneration());
        return Unit.INSTANCE;
    }

    // The GATT write callback of the command characteristic.
    void ack(boolean ok) {
        // completeWrite returns null when no report is due, as for a late callback whose write
        // already timed out.
        CommandWriteResult result = writer.completeWrite(ok, 1L);
        if (result != null) {
            report(result);
        }
    }

    void reply(int... frame) {
        // Generations 1 and 1 match those the manager was built with, so replies are accepted.
        manager.recordResponse(bytes(frame), 1L, 1L, null);
    }

    /**
     * Returns the id the manager gives the command.
     */
    Long send(List<CommandTransactionResult> results, int... frame) {
        byte[] command = bytes(frame);
        return manager.enqueue(command, ResponseFactory.INSTANCE.buildResponse(command, null), result -> results.add((CommandTransactionResult) result));
    }

    /**
     * Fires due timers one at a time, earliest first, including any a block adds that fall before
     * end. For example, with timers at 5000 and 6000, advance(5500) from 0 fires only the first.
     * Strict < keeps the earlier-added of two equal times.
     */
    void advance(long ms) {
        long end = now + ms;
        while (true) {
            Object[] due = null;
            for (Object[] entry : timers) {
                if ((Long) entry[0] <= end && (due == null || (Long) entry[0] < (Long) due[0])) {
                    due = entry;
                }
            }
            if (due == null) {
                break;
            }
            timers.remove(due);
            // The clock is set to the timer's own due time before it runs, so timers it schedules
            // count from that moment.
            now = (Long) due[0];
            ((Function0) due[1]).invoke();
        }
        // The clock ends at end even when no timer fired.
        now = end;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps the low eight bits, so 0xE1 becomes -31, the same byte.
            out[i] = (byte) values[i];
        }
        return out;
    }
}
