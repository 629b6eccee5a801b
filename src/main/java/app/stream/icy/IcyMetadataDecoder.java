package app.stream.icy;

import metadata.IcyMetadata;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import decoder.BaseDecoder;
import decoder.MetadataInputBuffer;
import text.AsciiStrings;

/**
 * Decodes ICY stream metadata blocks into {@link IcyMetadata}.
 */
public final class IcyMetadataDecoder extends BaseDecoder {

    /**
     * Flag 32 is DOTALL, so values may span line breaks; a value ends at the first "';", so
     * "StreamTitle='A - B';" gives value "A - B".
     */
    public static final Pattern METADATA_PATTERN = Pattern.compile("(.+?)='(.*?)';", 32);

    /**
     * These decoders keep state between calls, so one instance must not decode on two threads at
     * once.
     */
    public final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
    public final CharsetDecoder latin1Decoder = StandardCharsets.ISO_8859_1.newDecoder();

    @Override
    public IcyMetadata decode(MetadataInputBuffer inputBuffer, ByteBuffer input) {
        String metadataString = decodeText(input);
        // decodeText leaves input rewound, so this copy spans bytes 0 to limit.
        byte[] rawBytes = new byte[input.limit()];
        input.get(rawBytes);

        if (metadataString == null) {
            return new IcyMetadata(new IcyMetadata.Entry[]{new IcyMetadataEntry(rawBytes, null, null)});
        }

        String streamTitle = null;
        String streamUrl = null;
        Matcher matcher = METADATA_PATTERN.matcher(metadataString);

        // A repeated key keeps its last value; keys match regardless of case.
        for (int start = 0; matcher.find(start); start = matcher.end()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key == null) {
                continue;
            }

            switch (AsciiStrings.lowerCase(key)) {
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

        return new IcyMetadata(new IcyMetadata.Entry[]{
                new IcyMetadataEntry(rawBytes, streamTitle, streamUrl)
        });
    }

    public final String decodeText(ByteBuffer input) {
        try {
            return utf8Decoder.decode(input).toString();
        } catch (CharacterCodingException e) {
            // Not valid UTF-8; fall back to ISO-8859-1 below.
        } finally {
            // Rewinding even after success is what lets decode copy the raw bytes afterwards.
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
