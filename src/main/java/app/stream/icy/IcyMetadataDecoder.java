/*
 * Turns a raw ICY metadata block into a Metadata holding one IcyInfo. decode first gets a string
 * from decodeText, which tries UTF-8 and then ISO-8859-1 and leaves the buffer rewound. It then
 * copies the raw bytes and scans the string with METADATA_PATTERN for StreamTitle and StreamUrl
 * pairs. Input that neither charset decodes still yields an IcyInfo carrying only the raw bytes.
 */
package app.stream.icy;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;
import com.google.common.base.Ascii;

/**
 * Decodes ICY stream metadata blocks into {@link Metadata}.
 */
public final class IcyMetadataDecoder extends SimpleMetadataDecoder {

    /**
     * DOTALL lets values span line breaks; a value ends at the first "';", so
     * "StreamTitle='A - B';" gives value "A - B".
     */
    public static final Pattern METADATA_PATTERN = Pattern.compile("(.+?)='(.*?)';", Pattern.DOTALL);

    /**
     * Decoders are reused across calls; decodeText resets each one after use so no state carries
     * into the next block.
     */
    public final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
    public final CharsetDecoder latin1Decoder = StandardCharsets.ISO_8859_1.newDecoder();

    @Override
    public Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer input) {
        String metadataString = decodeText(input);
        // Runs after decodeText, whose rewind puts the position back at zero, so all bytes up to
        // the limit are copied.
        byte[] rawBytes = new byte[input.limit()];
        input.get(rawBytes);

        if (metadataString == null) {
            return new Metadata(new Metadata.Entry[]{new IcyInfo(rawBytes, null, null)});
        }

        String streamTitle = null;
        String streamUrl = null;
        Matcher matcher = METADATA_PATTERN.matcher(metadataString);

        // find(start) searches again from the end of the previous match, so pairs are taken in
        // order without overlap.
        for (int start = 0; matcher.find(start); start = matcher.end()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key == null) {
                continue;
            }

            // Keys match case-insensitively and a later duplicate wins:
            // "StreamTitle='A';streamtitle='B';" gives title "B"; other keys are ignored.
            switch (Ascii.toLowerCase(key)) {
                case "streamtitle":
                    streamTitle = value;
                    break;
                case "streamurl":
                    streamUrl = value;
                    break;
                default:
                    break;
            }
        }

        return new Metadata(new Metadata.Entry[]{
                new IcyInfo(rawBytes, streamTitle, streamUrl)
        });
    }

    public final String decodeText(ByteBuffer input) {
        try {
            return utf8Decoder.decode(input).toString();
        } catch (CharacterCodingException e) {
            // Not valid UTF-8; fall back to ISO-8859-1 below.
        } finally {
            // Reset and rewind run on success too, so decode always sees the buffer at position
            // zero.
            utf8Decoder.reset();
            ((Buffer) input).rewind();
        }

        try {
            return latin1Decoder.decode(input).toString();
        } catch (CharacterCodingException e) {
            return null;
        } finally {
            latin1Decoder.reset();
            ((Buffer) input).rewind();
        }
    }
}
