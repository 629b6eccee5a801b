/*
 * Drives FileManager through a Link to check its command queue. It covers one write in flight,
 * ordering by priority then arrival, write and response timeouts, and write callbacks that arrive
 * late or never. It also covers tokens that reserve the queue, the unbind pairing sequence, and
 * the drain and watchdog of lifecycle tasks such as unbind and logout. Each test enqueues frames,
 * then plays GATT acks, replies and clock time into the same manager and reads the results
 * collected in the list.
 */
package app.bluetooth;

import static app.bluetooth.Link.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FileManagerTest {
    final Link link = new Link();
    final List<CommandTransactionResult> results = new ArrayList<>();

    @Test
    public void oneCommandAtATimeByPriorityThenOrder() {
        link.send(results, 0x05, 0x00);
        link.send(results, 0x03);
        link.send(results, 0x07);
        link.send(results, 0x02, 0x00);
        // Only the first command is written; the other three wait until it completes.
        assertEquals(1, link.written.size());

        link.ack(true);
        // An E1 frame does not match opcode 05, so the first command stays open until the next
        // reply.
        link.reply(0xE1, 0x50);
        link.reply(0x05, 0x01);
        link.ack(true);
        link.reply(0x02, 0x00, 0x01);
        link.ack(true);
        link.reply(0x07, 0x01);
        // 02 goes before 07 although queued later, and 03, which is LOW priority, goes last
        // although queued second.
        assertArrayEquals(bytes(0x02, 0x00), link.written.get(1));
        assertArrayEquals(bytes(0x07), link.written.get(2));
        assertArrayEquals(bytes(0x03), link.written.get(3));
        assertEquals(TransactionStatus.SUCCESS, results.get(0).getStatus());
        assertArrayEquals(bytes(0x05, 0x01), results.get(0).getResponse());
        // Results arrive in completion order, so index 1 belongs to 02, which got a matching
        // reply.
        assertTrue(new CommandResult(results.get(1)).hasResponse());
    }

    @Test
    public void timeoutsEndEachPhase() {
        link.send(results, 0x05);
        // No write callback within the 5000 ms write slot ends the command as WRITE_TIMEOUT.
        link.advance(5000);
        assertEquals(TransactionStatus.WRITE_TIMEOUT, results.get(0).getStatus());

        // One more second lets the writer's watchdog give up on that unacknowledged write, so 06
        // is written at once.
        link.advance(1000);
        link.send(results, 0x06);
        link.ack(true);
        // The response slot is 15000 ms: one millisecond short leaves it open, and the next one
        // ends it.
        link.advance(14999);
        assertEquals(1, results.size());
        link.advance(1);
        assertEquals(TransactionStatus.RESPONSE_TIMEOUT, results.get(1).getStatus());
        // CommandResult maps a response timeout to TIMEOUT with no response.
        assertEquals(new CommandResult(CommandStatus.TIMEOUT, null), new CommandResult(results.get(1)));

        Request ack = ResponseFactory.INSTANCE.buildResponse(bytes(0xE5), null);
        // E5 has the WRITE_ACK policy, so a successful write callback alone completes it as SENT.
        link.manager.enqueue(bytes(0xE5), ack, result -> results.add((CommandTransactionResult) result));
        link.ack(true);
        assertEquals(TransactionStatus.SENT, results.get(2).getStatus());
        link.send(results, 0x01);
        // A failed write callback ends the command as WRITE_ERROR without waiting for a reply.
        link.ack(false);
        assertEquals(TransactionStatus.WRITE_ERROR, results.get(3).getStatus());
    }

    @Test
    public void aWriteWithoutCallbackHoldsTheNextUntilTheWatchdog() {
        link.send(results, 0x05);
        // The first write times out, but the writer still waits for its callback, so the next
        // sends stay queued.
        link.advance(5000);
        link.send(results, 0x06);
        link.send(results, 0x07);
        assertEquals(1, link.written.size());

        // The late callback of the first write lets the queued one go; only its own callback reports it.
        link.ack(true);
        assertEquals(2, link.written.size());
        assertTrue(link.reports.isEmpty());
        link.ack(true);
        // The second ack is 06's own callback and is the first one reported to the manager.
        assertEquals(1, link.reports.size());
        link.reply(0x06, 0x01);
        assertEquals(TransactionStatus.SUCCESS, results.get(1).getStatus());

        // This time the callback never comes: the watchdog gives up and fails the queued write once.
        link.advance(5000);
        assertEquals(TransactionStatus.WRITE_TIMEOUT, results.get(2).getStatus());
        link.send(results, 0x08);
        link.advance(1000);
        // Recovery hands the writer's current command from the supplier, Command(1, 1), to the
        // recovered sink.
        assertEquals(new Command(1L, 1L), link.recovered.get(0));
        assertEquals(TransactionStatus.WRITE_ERROR, results.get(3).getStatus());
        // The queued 08 failed without ever being written.
        assertEquals(3, link.written.size());
        assertNull(link.writer.getLastCommand());
    }

    @Test
    public void aTokenHoldsTheQueueForItsOwnCommands() {
        // With the token held, commands without it wait while commands given the token go first.
        long token = link.manager.reserveToken(true);
        link.send(results, 0x05);
        link.manager.enqueueWithToken(token, bytes(0x06), ResponseFactory.INSTANCE.buildResponse(bytes(0x06), null), result -> results.add((CommandTransactionResult) result));
        link.manager.enqueueWithToken(token, bytes(0x07), ResponseFactory.INSTANCE.buildResponse(bytes(0x07), null), result -> results.add((CommandTransactionResult) result));
        assertArrayEquals(bytes(0x06), link.written.get(0));
        link.ack(true);
        link.reply(0x06, 0x01);
        // 07 is written right after 06 completes because the token still holds the queue for its
        // own commands.
        assertEquals(2, link.written.size());

        // Releasing the token while 07 is in flight does not let 05 jump ahead of it.
        FileManager.releaseTokenDefault(link.manager, token, null, 2, null);
        assertEquals(TransactionStatus.SUCCESS, results.get(0).getStatus());
        link.ack(true);
        link.reply(0x07, 0x01);
        assertEquals(TransactionStatus.SUCCESS, results.get(1).getStatus());
        // 05 is written only once 07 has completed.
        assertArrayEquals(bytes(0x05), link.written.get(2));

        // A scheduler's reservation is handed over once, then given back.
        List<Object> ran = new ArrayList<>();
        // The scheduler gets the manager from a supplier, runs blocks at once, and records its
        // release hook.
        TaskScheduler scheduler = new TaskScheduler(() -> link.manager, kotlin.jvm.functions.Function0::invoke, () -> ran.add("released"));
        long held = scheduler.acquireToken();
        // A second acquire returns the same reservation rather than a new one.
        assertEquals(held, scheduler.acquireToken());
        scheduler.scheduleRun(held, true, value -> ran.add(value));
        scheduler.scheduleRun(held, false, value -> ran.add(value));
        // The first run fires the release hook and then its block with true; the second run on the
        // same token does nothing.
        assertEquals(List.of("released", true), ran);
        assertTrue(link.manager.tokens.isEmpty());
    }

    @Test
    public void theUnbindSequenceRunsInItsOwnSession() {
        List<BluetoothUnbindResult> outcome = new ArrayList<>();
        // The session's unbind goes first, so the 01 sent afterwards waits behind it.
        new PairingSession(link.manager, link.timer).runUnbindSequence(false, result -> outcome.add((BluetoothUnbindResult) result));
        link.send(results, 0x01);
        link.ack(true);
        link.reply(0x0B, 0x00, 0x01);
        link.advance(999);
        assertEquals(1, link.written.size());
        // The follow-up E9 FF is written only after a 1000 ms pause following the unbind reply.
        link.advance(1);
        assertArrayEquals(bytes(0xE9, 0xFF), link.written.get(1));
        link.ack(true);
        link.reply(0xE9, 0x01);
        assertTrue(outcome.get(0).isSuccess());
        // 01 is written only once the session has finished.
        assertArrayEquals(bytes(0x01), link.written.get(2));

        link.ack(true);
        link.reply(0x01, 0x00);
        new PairingSession(link.manager, link.timer).runUnbindSequence(true, result -> outcome.add((BluetoothUnbindResult) result));
        link.ack(true);
        // A 0B reply ending in 00 is rejected as MALFORMED, and the factory reset step never runs.
        link.reply(0x0B, 0x00, 0x00);
        assertEquals(TransactionStatus.MALFORMED, outcome.get(1).getUnbind().getStatus());
        assertNull(outcome.get(1).getFactoryReset());
        // The session's token is released whether the sequence succeeds or fails.
        assertTrue(link.manager.tokens.isEmpty());
    }

    @Test
    public void anUnbindDrainsTheQueueAndLetsOnlyCriticalCommandsThrough() {
        List<Object> events = new ArrayList<>();
        link.send(results, 0x05);
        link.send(results, 0x06);
        // 05 is in flight and 06 is queued when the drain starts.
        new DrainCoordinator(link.manager, task -> events.add(task)).drain(Task.UNBIND, snapshot -> events.add(snapshot),
                snapshot -> events.add(((LifecycleSnapshot) snapshot).getDrainOutcome()), snapshot -> events.add("first"));
        link.send(results, 0x07);
        // The last drain callback runs before the task hook, which runs before the begun snapshot.
        assertEquals(List.of("first", Task.UNBIND), events.subList(0, 2));
        LifecycleSnapshot begun = (LifecycleSnapshot) events.get(2);
        assertEquals(LifecycleState.DRAINING, begun.getState());
        // Only the queued 06 is cancelled at the start; 07, sent after the drain began, is
        // cancelled on arrival.
        assertEquals(1, begun.getCancelledCount());
        assertEquals(CancelReason.UNBIND, results.get(0).getCancelReason());
        assertEquals(TransactionStatus.CANCELLED, results.get(1).getStatus());

        link.ack(true);
        link.reply(0x05, 0x01);
        // The drain outcome arrives once the in-flight 05 completes.
        assertEquals(DrainOutcome.DRAINED, events.get(3));
        PairingSession session = new PairingSession(link.manager, link.timer);
        // A command built with the pairing session's policy is still written during the drain.
        link.manager.enqueue(bytes(0x0B, 0x00), session.buildPolicy(bytes(0x0B, 0x00)), result -> results.add((CommandTransactionResult) result));
        assertArrayEquals(bytes(0x0B, 0x00), link.written.get(1));

        link.manager.finishLifecycle(Task.UNBIND);
        link.manager.requestSnapshot(snapshot -> events.add(snapshot));
        LifecycleSnapshot finished = (LifecycleSnapshot) events.get(4);
        assertEquals(LifecycleState.FINISHED, finished.getState());
        // Two cancellations in total: 06 and 07.
        assertEquals(2, finished.getCancelledCount());
        link.send(results, 0x08);
        // After the task finishes, a new command is no longer cancelled on arrival, so the count
        // stays at three.
        assertEquals(3, results.size());
    }

    @Test
    public void aDrainThatHangsIsCutByTheWatchdog() {
        List<LifecycleSnapshot> snapshots = new ArrayList<>();
        // 0x48 waits 30000 ms for its response, so the 3000 ms watchdog fires first.
        link.send(results, 0x48);
        link.ack(true);
        link.manager.execute(Task.LOGOUT, snapshot -> snapshots.add((LifecycleSnapshot) snapshot), snapshot -> snapshots.add((LifecycleSnapshot) snapshot));
        FileManager.startWatchdogDefault(link.manager, 3000L, null, 2, null);
        link.advance(3000);

        assertEquals(CancelReason.LIFECYCLE_TIMEOUT, results.get(0).getCancelReason());
        assertEquals(DrainOutcome.TIMED_OUT, snapshots.get(1).getDrainOutcome());
        // The watchdog cancels the in-flight command and reports the drain as timed out for the
        // same reason.
        assertEquals(CancelReason.LIFECYCLE_TIMEOUT, snapshots.get(1).getDrainFailureReason());
        FileManager.finishTaskDefault(link.manager, Task.LOGOUT, LifecycleState.ABORTED, (kotlin.jvm.functions.Function1) snapshot -> snapshots.add((LifecycleSnapshot) snapshot), 0, null);
        assertEquals(LifecycleState.ABORTED, snapshots.get(2).getState());
        // The finished snapshot's map names the task as its reason.
        assertEquals(CommandResultMapper.INSTANCE.lifecycleToMap(snapshots.get(2)).get("reason"), "logout");
    }
}
