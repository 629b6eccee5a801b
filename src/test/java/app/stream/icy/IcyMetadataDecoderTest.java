/*
 * Runs raw ICY metadata bytes through IcyMetadataDecoder and checks the single IcyInfo that comes
 * back. Title and URL are taken from the quoted values of their keys, and rawMetadata keeps the
 * input bytes as given. Bytes that are not valid UTF-8 are read as ISO-8859-1 instead.
 */
package app.stream.icy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IcyMetadataDecoderTest {
    /**
     * Copies the bytes into a fresh MetadataInputBuffer, decodes it and fails unless exactly one
     * metadata entry results, so callers can cast entry 0 directly.
     */
    public static IcyInfo decode(byte[] bytes) {
        MetadataInputBuffer buffer = new MetadataInputBuffer();
        buffer.ensureSpaceForWrite(bytes.length);
        // The flip moves the position back to zero and sets the limit to the written length;
        // without it the decoder would start at the end and see no bytes.
        buffer.data.put(bytes).flip();
        Metadata metadata = new IcyMetadataDecoder().decode(buffer);
        assertEquals(1, metadata.length());
        return (IcyInfo) metadata.get(0);
    }

    @Test
    public void streamTitleAndUrlAreDecoded() {
        byte[] utf8 = "StreamTitle='Rainy Day - 雨の日';StreamUrl='https://radio.test/now';".getBytes(StandardCharsets.UTF_8);
        IcyInfo info = decode(utf8);
        assertEquals("Rainy Day - 雨の日", info.title);
        assertEquals("https://radio.test/now", info.url);
        assertArrayEquals(utf8, info.rawMetadata);

        // Not UTF-8: read as ISO-8859-1; keys match in any case and a repeated key keeps its last value.
        IcyInfo latin1 = decode("streamtitle='old';STREAMTITLE='Caf\u00e9';".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("Caf\u00e9", latin1.title);
        // The second input has no StreamUrl key, so url is left null.
        assertEquals(null, latin1.url);
    }
}
