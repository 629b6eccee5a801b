/*
 * Reported in each CommandTransactionResult; PARTIAL also sets the result's partial flag.
 */
package app.bluetooth;

/**
 * How one command transaction ended. SENT is the success of a WRITE_ACK command.
 */
public enum TransactionStatus {
    SUCCESS,
    SENT,
    PARTIAL,
    WRITE_ERROR,
    WRITE_TIMEOUT,
    RESPONSE_TIMEOUT,
    MALFORMED,
    DISCONNECTED,
    CANCELLED,
    REJECTED
}
