/*
 * Turns byte arrays into hex text. The class has only static members, and its private constructor
 * keeps it from being instantiated.
 */
package app.binary;

public final class ByteEncoding {

    private ByteEncoding() {
    }

    // Upper-case hex, two digits a byte and no separator: {0x0A, -1} gives "0AFF".
    public static String encode(byte[] bytes) {
        // Two characters per byte, so the builder never grows; an empty array gives "".
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF after the shift drops sign extension: for -1, (b >> 4) is -1, and &
            // 0xF gives 15.
            text.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        // Character.forDigit returns lower-case letters, so the whole string is raised to upper
        // case.
        return text.toString().toUpperCase(java.util.Locale.ROOT);
    }
}
