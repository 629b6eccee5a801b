/*
 * Follows a shared file from a SEND or VIEW intent to Dart. The file arrives as an onFileShared
 * event carrying an id, its original name and a path. It stays in the list that
 * getPendingSharedFiles returns until acknowledgeSharedFile removes it by id. Empty files, files
 * already inside the app's own storage, and blank ids are refused.
 */
package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.flutter.host.Driver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareFileTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    /**
     * Prefix of the event line; the JSON payload follows it up to the end of that line.
     */
    private static final String EVENT = "event cn.melmevio.leadeepai/share onFileShared ";

    @Test
    public void sharedFileArrivesAndIsListedUntilAcknowledged() throws Exception {
        File memo = folder.newFile("memo.mp3");
        Files.write(memo.toPath(), "ID3 audio".getBytes());
        // The intent command takes an action, a data URI and a MIME type.
        driver.run("intent android.intent.action.SEND " + Uri.fromFile(memo) + " audio/mpeg");
        String out = output.toString();
        // Parses the first line after the event prefix as the event's JSON payload.
        JSONObject shared = new JSONObject(out.substring(out.indexOf(EVENT) + EVENT.length()).split("\n")[0]);
        assertEquals("memo.mp3", shared.getString("originalName"));
        // The reported path reads back the same content that was shared.
        assertEquals("ID3 audio", new String(Files.readAllBytes(new File(shared.getString("path")).toPath())));

        output.reset();
        driver.run("call cn.melmevio.leadeepai/share getPendingSharedFiles");
        assertTrue(output.toString(), output.toString().contains("\"id\":\"" + shared.getString("id") + "\""));
        output.reset();
        driver.run("call cn.melmevio.leadeepai/share acknowledgeSharedFile \"" + shared.getString("id") + "\"");
        driver.run("call cn.melmevio.leadeepai/share getPendingSharedFiles");
        // The two replies must be adjacent, and after acknowledgement the pending list is empty.
        assertTrue(output.toString(), output.toString().contains("reply acknowledgeSharedFile: success null\nreply getPendingSharedFiles: success []"));

        // A file the app is launched with arrives the same way.
        output.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(memo))).setup();
        // idle drains the main looper so the event for the launch intent gets printed.
        driver.idle();
        assertTrue(output.toString(), output.toString().contains(EVENT));
    }

    @Test
    public void emptyFilesPrivateFilesAndBlankIdsAreRefused() throws Exception {
        driver.run("intent android.intent.action.SEND " + Uri.fromFile(folder.newFile("empty.mp3")) + " audio/mpeg");
        // A file URI into the app's own storage is not staged as a shared file.
        File own = new File(driver.activity.getFilesDir(), "notes.txt");
        Files.write(own.toPath(), "private".getBytes());
        driver.run("intent android.intent.action.SEND " + Uri.fromFile(own) + " text/plain");
        driver.run("call cn.melmevio.leadeepai/share getPendingSharedFiles");
        driver.run("call cn.melmevio.leadeepai/share acknowledgeSharedFile \" \"");
        String out = output.toString();
        assertFalse(out, out.contains(EVENT));
        assertTrue(out, out.contains("reply getPendingSharedFiles: success []"));
        // A blank id is answered with an error rather than being ignored.
        assertTrue(out, out.contains("reply acknowledgeSharedFile: error INVALID_SHARED_FILE_ID"));
    }
}
