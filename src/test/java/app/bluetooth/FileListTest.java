/*
 * Feeds the file list command (opcode 03) page-shaped replies through a Link. It checks how
 * FileManager gathers them into one transaction and how EntryParser turns them into DeviceFile
 * entries. One case closes the list with a short page; the other stops after a full page and times
 * out as partial.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FileListTest {
    final Link link = new Link();
    final List<CommandTransactionResult> results = new ArrayList<>();

    // 03 count { index, duration u16 BE, name length, name, size u32 BE } x count
    static int[] chunk(int first, int count, String extension) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        out.write(count);
        for (int i = first; i < first + count; i++) {
            byte[] name = ("REC" + i + extension).getBytes(StandardCharsets.UTF_8);
            // The index byte is i itself, so entries from chunk(10, 3, …) carry 10, 11 and 12.
            out.write(i);
            out.write(0x01);
            out.write(0x2C);
            out.write(name.length);
            out.write(name, 0, name.length);
            out.write(new byte[]{0, 0, 0x10, 0}, 0, 4);
        }
        byte[] bytes = out.toByteArray();
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i];
        }
        return values;
    }

    @Test
    public void pagesOfTenUntilAShortPageMakeOneList() {
        link.send(results, 0x03);
        link.ack(true);
        link.reply(chunk(0, 10, ".asr"));
        // The other test shows that 10000 ms of silence after a full page ends the list, so 9000
        // keeps it open.
        link.advance(9000);
        int[] broken = chunk(10, 2, ".asr");
        int[] truncated = new int[broken.length - 1];
        System.arraycopy(broken, 0, truncated, 0, truncated.length);
        // A page missing its last size byte is not taken as a page; only the later complete one
        // counts.
        link.reply(truncated);
        // A frame with another opcode is ignored and does not close the list.
        link.reply(0xE1, 0x50);
        assertTrue(results.isEmpty());
        int[] last = chunk(10, 3, ".ASR");
        // Three entries, fewer than ten, close the list: 10 + 3 = 13 entries from two kept chunks.
        link.reply(last);

        CommandTransactionResult result = results.get(0);
        assertEquals(TransactionStatus.SUCCESS, result.getStatus());
        assertEquals(2, result.getChunks().size());
        List<DeviceFile> files = EntryParser.INSTANCE.parseTransaction(result).getEntries();
        assertEquals(13, files.size());
        // Upper-case .ASR names are accepted as well as .asr.
        assertEquals(new DeviceFile(12, 300, "REC12.ASR", 4096), files.get(12));
    }

    @Test
    public void aListThatStopsBetweenPagesEndsPartialAndOnlyAsrFilesCount() {
        link.send(results, 0x03);
        link.ack(true);
        link.reply(chunk(0, 10, ".txt"));
        link.advance(10000);

        CommandTransactionResult result = results.get(0);
        assertEquals(TransactionStatus.PARTIAL, result.getStatus());
        assertTrue(result.isPartial());
        // Ten .txt names yield no entries, though the page itself was kept.
        assertTrue(EntryParser.INSTANCE.parseTransaction(result).getEntries().isEmpty());
    }
}
