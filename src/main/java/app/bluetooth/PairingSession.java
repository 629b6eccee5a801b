/*
 * Drives a two-command sequence over one transport session whose token, from openSession(true), is
 * passed through every callback. runUnbindSequence sends the first command. onUnbindReply then
 * either closes the session and reports, or schedules sendFactoryReset through the scheduler.
 * sendFactoryReset sends the second command, and onFactoryResetReply closes the session and
 * reports. Each step starts from the previous step's callback, so the chain fixes the order, and
 * buildPolicy gives both commands a Request built the same way.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

/**
 * Unbind then factory reset in one session. It sends {11, 0}, waits 1000 ms after a successful
 * reply, then sends {-23, 0} to keep the recordings or {-23, -1} to clear them, closes the session
 * and reports.
 */
public final class PairingSession {
    /**
     * Opens, writes to and closes the session; every command of one run goes through the same
     * token.
     */
    public final FileManager transport;
    /**
     * Used only to delay the second command by 1000 ms.
     */
    public final CommandSender scheduler;

    public PairingSession(FileManager transport, CommandSender scheduler) {
        transport.getClass();
        scheduler.getClass();
        this.transport = transport;
        this.scheduler = scheduler;
    }

    /**
     * Starts from the factory's Request for payload and overrides it with copyDefault mask 377
     * (1+8+16+32+64+256). Those set bits keep the completion policy, notification matcher,
     * terminal-chunk test, accumulator, timeouts and post-write delay. Bits 2, 4 and 128 are
     * clear, so the matcher, the validator and the priority are replaced, the priority with
     * LIFECYCLE_CRITICAL.
     */
    public final Request buildPolicy(byte[] payload) {
        Request commandPolicy = ResponseFactory.INSTANCE.buildResponse(payload, null);
        Byte firstByte = ArraysKt.firstOrNull(payload);

        // For {11, 0} the matcher becomes matchesPrefix; for {-23, x} the factory's own matcher
        // stays.
        return Request.copyDefault(commandPolicy, null,
                firstByte != null && firstByte.byteValue() == 11 && payload.length >= 2
                        ? (response -> matchesPrefix(payload, (byte[]) response))
                        : commandPolicy.getResponseMatcher(),
                response -> validateReply(payload, (byte[]) response), null, null, null, null, Priority.LIFECYCLE_CRITICAL, null, 377, null);
    }

    public final void runUnbindSequence(boolean keepRecordings, Function1 onResult) {
        onResult.getClass();
        long token = transport.openSession(true);
        byte[] unbindPayload = new byte[]{11, 0};
        Request unbindPolicy = buildPolicy(unbindPayload);
        transport.sendCommand(
                token,
                unbindPayload,
                unbindPolicy,
                result -> onUnbindReply(this, token, onResult, keepRecordings, (CommandTransactionResult) result)
        );
    }

    /**
     * Example: payload {11, 0} accepts {11, 0, 1} and marks {11, 0, 0} or {11} MALFORMED. Payload
     * {-23, -1} accepts {-23, 1}, because its second byte is never compared. An empty payload, or
     * any other first byte, gives MALFORMED.
     */
    public static ResponseValidity validateReply(byte[] payload, byte[] response){
        response.getClass();
        Byte firstByte = ArraysKt.firstOrNull(payload);
        boolean match;
        if (firstByte != null && firstByte.byteValue() == 11) {
            match = payload.length >= 2 && response.length >= 3 && response[0] == payload[0] && response[1] == payload[1] && response[2] == 1;
        } else if (firstByte != null && firstByte.byteValue() == -23) {
            match = response.length >= 2 && response[0] == payload[0] && response[1] == 1;
        } else {
            match = false;
        }
        return match ? ResponseValidity.VALID : ResponseValidity.MALFORMED;
    }

    /**
     * Example with payload {11, 0}: {} and {12} fail, {11} passes on its first byte alone, {11, 0,
     * 9} passes and {11, 5} fails. payload must have two bytes whenever response does, which
     * buildPolicy ensures by checking the length before it installs this matcher.
     */
    public static boolean matchesPrefix(byte[] payload, byte[] response) {
        response.getClass();
        if (response.length == 0) {
            return false;
        }
        if (response[0] != payload[0]) {
            return false;
        }
        return response.length < 2 || response[1] == payload[1];
    }

    public static Unit onUnbindReply(
            PairingSession self,
            long token,
            Function1 onResult,
            boolean keepRecordings,
            CommandTransactionResult unbindResult
    ) {

        // On failure the session is closed at once and the report carries no factory reset result.
        if (unbindResult.getStatus() != TransactionStatus.SUCCESS) {
            FileManager.closeSessionDefault(self.transport, token, null, 2, null);
            onResult.invoke(
                new BluetoothUnbindResult(
                    false,
                    unbindResult,
                    null
                )
            );
            return Unit.INSTANCE;
        }
        // The session stays open through the 1000 ms wait and is closed only in
        // onFactoryResetReply.
        self.scheduler.send(
                1000L,
                () -> sendFactoryReset(keepRecordings, self, token, onResult, unbindResult)
        );
        return Unit.INSTANCE;
    }

    public static final Unit sendFactoryReset(
            boolean keepRecordings,
            PairingSession self,
            long token,
            Function1 onResult,
            CommandTransactionResult unbindResult
    ) {

        byte[] resetPayload = new byte[]{
                (byte) -23,
                (byte) (keepRecordings ? 0 : -1)
        };

        Request resetPolicy = self.buildPolicy(resetPayload);
        self.transport.sendCommand(
                token,
                resetPayload,
                resetPolicy,
                result -> onFactoryResetReply(
                        self,
                        token,
                        onResult,
                        unbindResult,
                        (CommandTransactionResult) result)
        );
        return Unit.INSTANCE;
    }

    public static final Unit onFactoryResetReply(
            PairingSession self,
            long token,
            Function1 onResult,
            CommandTransactionResult unbindResult,
            CommandTransactionResult resetResult
    ) {

        // The session is closed whatever the status. Success depends only on the factory reset
        // reply, and the unbind reply is passed along unchanged.
        FileManager.closeSessionDefault(self.transport, token, null, 2, null);
        onResult.invoke(
            new BluetoothUnbindResult(
                    resetResult.getStatus() == TransactionStatus.SUCCESS,
                    unbindResult,
                    resetResult)
        );
        return Unit.INSTANCE;
    }
}
