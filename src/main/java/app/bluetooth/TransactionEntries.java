/*
 * Pairs a file-list command's result with the DeviceFile entries parsed from it, so a caller sees
 * both the status and the files. Both references are stored exactly as passed, with no copy or
 * null check.
 */
package app.bluetooth;

import java.util.List;

/**
 * The .asr files parsed from a file-list transaction, with the transaction they came from.
 */
public final class TransactionEntries {
    public final CommandTransactionResult result;
    public final List<DeviceFile> entries;

    public TransactionEntries(CommandTransactionResult result, List<DeviceFile> entries) {
        this.result = result;
        this.entries = entries;
    }

    public final CommandTransactionResult getResult() {
        return result;
    }

    public final List<DeviceFile> getEntries() {
        return entries;
    }
}
