package app.bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;
import kotlin.text.Charsets;

import kotlin.collections.CollectionsKt;

/**
 * Converts raw response chunks into filtered .asr [DeviceFile] entries.
 *
 * Wire format:
 * ```
 * Byte 0: marker, must be 0x03
 * Byte 1: entry count (unsigned)
 * Per entry:
 *   index: unsigned byte
 *   durationSeconds: unsigned uint16 big-endian
 *   nameLength: unsigned byte
 *   name: nameLength bytes UTF-8, trimmed
 *   sizeBytes: 32-bit big-endian
 * ```
 * Parsing stops at the first truncated entry.
 * Only .asr entries (case-insensitive) are kept; other files are
 * parsed but silently dropped from the result list.
 */
public final class EntryParser {

  public static final EntryParser INSTANCE = new EntryParser();

  /**
   * Parses the entries of all chunks of a transaction result.
   */
  public TransactionEntries parseTransaction(CommandTransactionResult result) {
    List<DeviceFile> entries = new ArrayList<>();
    for (byte[] chunk : (Iterable<byte[]>) result.getChunks()) {
      CollectionsKt.addAll(entries, parseEntries(chunk));
    }
    return new TransactionEntries(result, entries);
  }

  /**
   * Parses the .asr entries of a single chunk.
   */
  public List<DeviceFile> parseEntries(byte[] data) {
    // Fewer than two bytes or a wrong marker gives no entries at all.
    if (data.length < 2 || data[0] != (byte) 0x03) {
      return CollectionsKt.emptyList();
    }
    List<DeviceFile> entries = new ArrayList<>();
    int count = data[1] & 0xFF;
    // pos only moves forward; bytes after the first count entries are ignored.
    int pos = 2;
    
    // Entry header is at minimum 4 bytes: index(1) + duration(2) + nameLen(1)
    for (int i = 0; i < count; i++) {
      // A short header ends the loop; entries already parsed are kept.
      if (data.length - pos < 4) {
        break;
      }
      int index = data[pos++] & 0xFF;
      // Big-endian: bytes 0x01 0x2C give 300 seconds.
      int durationSec = ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
      int nameLen = data[pos++] & 0xFF;
      // Entry requires nameLen bytes for name + 4 bytes for size
      if (data.length - pos < nameLen + 4) {
        break;
      }
      String name = StringsKt.trim(new String(data, pos, nameLen, Charsets.UTF_8)).toString();
      pos += nameLen;
      int sizeBytes = ((data[pos++] & 0xFF) << 24)
          | ((data[pos++] & 0xFF) << 16)
          | ((data[pos++] & 0xFF) << 8)
          | (data[pos++] & 0xFF);
      // Lowercasing with Locale.ROOT keeps the suffix test from following the device locale.
      if (StringsKt.endsWith(name.toLowerCase(Locale.ROOT), ".asr", false)) {
        entries.add(new DeviceFile(index, durationSec, name, sizeBytes));
      }
    }
    return entries;
  }
}
