package app.bluetooth;

import bc.l_2;

import ob.s_2;

import pb.m_2;

/**
 * Two-step exchange in one session. It sends {11, 0}, waits 1000 ms after a successful reply, then
 * sends {-23, 0} to allow or {-23, -1} to deny, closes the session and reports.
 */
public final class PairingSession {
    public final FileManager transport;
    public final CommandSender scheduler;

    public PairingSession(FileManager transport, CommandSender scheduler) {
        transport.getClass();
        scheduler.getClass();
        this.transport = transport;
        this.scheduler = scheduler;
    }

    /**
     * Mask 377 keeps the factory policy except responseMatcher, responseValidator and priority.
     * Only payloads starting with 11 and at least two bytes long get the prefix matcher.
     */
    public final Request buildPolicy(byte[] payload) {
        Request commandPolicy = ResponseFactory.createPolicyDefault(ResponseFactory.instance, payload, null, 2, null);
        Byte reqByte = m_2.B(payload);

        return Request.copyDefault(commandPolicy, null,
                reqByte != null && reqByte.byteValue() == 11 && payload.length >= 2
                        ? (response -> matchesPrefix(payload, (byte[]) response))
                        : commandPolicy.getResponseMatcher(),
                response -> verifyHandshake(payload, (byte[]) response), null, null, null, null, Priority.LIFECYCLE_CRITICAL, null, 377, null);
    }

    public final void startPairing(boolean allow, l_2 onResult) {
        onResult.getClass();
        long hs = transport.openSession(true);
        byte[] initialPayload = new byte[]{11, 0};
        Request firstPolicy = buildPolicy(initialPayload);
        transport.sendCommand(
                hs,
                initialPayload,
                firstPolicy,
                result -> onHandshakeReply(this, hs, onResult, allow, (CommandTransactionResult) result)
        );
    }

    /**
     * For 11 the reply must echo both payload bytes followed by 1, e.g. {11, 0} expects {11, 0,
     * 1}. For -23 the reply must echo byte 0 followed by 1, e.g. {-23, 1}. Anything else is
     * MALFORMED.
     */
    public static ValidationResult verifyHandshake(byte[] payload, byte[] response){
        response.getClass();
        Byte firstByte = m_2.B(payload);
        boolean match;
        if (firstByte != null && firstByte.byteValue() == 11) {
            match = payload.length >= 2 && response.length >= 3 && response[0] == payload[0] && response[1] == payload[1] && response[2] == 1;
        } else if (firstByte != null && firstByte.byteValue() == -23) {
            match = response.length >= 2 && response[0] == payload[0] && response[1] == 1;
        } else {
            match = false;
        }
        return match ? ValidationResult.VALID : ValidationResult.MALFORMED;
    }

    /**
     * A one-byte reply matches on its first byte alone. payload needs two bytes once the reply has
     * two, which buildPolicy ensures for this matcher.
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

    public static s_2 onHandshakeReply(
            PairingSession self,
            long hs,
            l_2 onResult,
            boolean allow,
            CommandTransactionResult result
    ) {

        CommandTransactionResult handshakeReply = result;
        // On failure the session is closed at once and the report carries no decision result.
        if (handshakeReply.getStatus() != ResultStatus.SUCCESS) {
            FileManager.closeSessionDefault(self.transport, hs, null, 2, null);
            onResult.a(
                new BluetoothUnbindResult(
                    false,
                    handshakeReply,
                    null
                )
            );
            return s_2.a;
        }
        // The session stays open through the 1000 ms wait and is closed only in
        // handleHandshakeResult.
        self.scheduler.send(
                1000L,
                () -> sendHandshake(allow, self, hs, onResult, handshakeReply)
        );
        return s_2.a;
    }

    public static final s_2 sendHandshake(
            boolean allow,
            PairingSession self,
            long hs,
            l_2 onResult,
            CommandTransactionResult handshakeReply
    ) {

        byte[] decisionPayload = new byte[]{
                (byte) -23,
                (byte) (allow ? 0 : -1)
        };

        Request decisionPolicy = self.buildPolicy(decisionPayload);
        self.transport.sendCommand(
                hs,
                decisionPayload,
                decisionPolicy,
                result -> handleHandshakeResult(
                        self,
                        hs,
                        onResult,
                        handshakeReply,
                        (CommandTransactionResult) result)
        );
        return s_2.a;
    }

    public static final s_2 handleHandshakeResult(
            PairingSession self,
            long hs,
            l_2 onResult,
            CommandTransactionResult handshakeReply,
            CommandTransactionResult result
    ) {

        CommandTransactionResult decisionResult = result;
        // The session is closed whatever the status. Success depends only on the decision reply,
        // and the first reply is passed along unchanged.
        FileManager.closeSessionDefault(self.transport, hs, null, 2, null);
        onResult.a(
            new BluetoothUnbindResult(
                    decisionResult.getStatus() == ResultStatus.SUCCESS,
                    handshakeReply,
                    decisionResult)
        );
        return s_2.a;
    }
}
