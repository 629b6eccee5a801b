package app.bluetooth;

import kotlin.collections.ArraysKt;

public final class FrameValidator {
    public static final FrameValidator INSTANCE;

    static {
        INSTANCE = new FrameValidator();
    }

    /**
     * True only when byte 0 is 10 and byte 1 equals mode.getCode(). A null frame, or a null from
     * ArraysKt.getOrNull, yields false. mode must be non-null.
     */
    public final boolean hasValidHeader(byte[] frame, TransferMode mode) {
        mode.getClass();
        if (frame != null) {
            Byte first = ArraysKt.getOrNull(frame, 0);
            if (first != null && first.byteValue() == 10) {
                Byte second = ArraysKt.getOrNull(frame, 1);
                if (second != null && second.byteValue() == mode.getCode()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a check that byte 2 is 1 on top of the header check; for example, {10, code, 1} passes.
     */
    public final boolean hasValidBody(byte[] frame, TransferMode mode) {
        Byte third;
        mode.getClass();
        return hasValidHeader(frame, mode) && frame != null && (third = ArraysKt.getOrNull(frame, 2)) != null && third.byteValue() == 1;
    }
}
