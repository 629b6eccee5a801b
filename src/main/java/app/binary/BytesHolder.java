/*
 * Abstract base holding a byte array, which asText renders through ByteEncoding.
 */
package app.binary;

public abstract class BytesHolder {

    public final byte[] bytes;

    public BytesHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    public final String asText() {
        return ByteEncoding.encode(bytes);
    }
}
