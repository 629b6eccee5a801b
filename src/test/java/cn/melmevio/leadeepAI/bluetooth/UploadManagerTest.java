/*
 * Runs uploadFile and cancelUpload over the Bluetooth channel against the Recorder and the hotspot
 * that the Driver runs, and drives WifiTransferManager directly for its connect, TCP and command
 * callbacks. A recording is written to a temp file, added to the recorder, and the recorder is
 * connected. The upload then runs by Bluetooth or by the fast Wi-Fi path until onUploadComplete.
 * Checks read JSON event payloads from the output, and the order in which the foreground service
 * starts, notifies and stops.
 */
package cn.melmevio.leadeepAI.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.host.Driver;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** uploadFile and cancelUpload through the driver, against the recorder and hotspot stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {
    /**
     * Used both in call commands and as the prefix of event lines, which read "event <channel>
     * <name> <json>".
     */
    public static final String CHANNEL = "cn.melmevio.leadeepai/bluetooth";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    @Test
    public void bluetoothUploadEndsWithTheMp3() throws Exception {
        uploadEndsWithTheMp3(false);
        waitForLine("stop BluetoothUploadService");

        // The phone runs the foreground service, whose notification names the recording as it comes in.
        String shown = output.toString();
        // The service must start before its first 0% notification for rec.asr is shown.
        assertTrue(shown.indexOf("start BluetoothUploadService") < shown.indexOf("notification Uploading recording: rec.asr (0%)"));
        Matcher notification = Pattern.compile("notification Uploading recording: rec\\.asr \\((\\d+)%\\)").matcher(shown);
        int percent = -1;
        int shownCount = 0;
        while (notification.find()) {
            // Each shown percentage must be strictly higher than the one before it. Together with
            // the count check below, this means progress was reported at least three times.
            assertTrue(Integer.parseInt(notification.group(1)) > percent);
            percent = Integer.parseInt(notification.group(1));
            shownCount++;
        }
        assertTrue(shownCount > 2);
        // The service is stopped only after the upload result has been sent to Dart.
        assertTrue(shown.indexOf("onUploadComplete") < shown.indexOf("stop BluetoothUploadService"));
    }

    @Test
    public void wifiFastUploadEndsWithTheMp3() throws Exception {
        uploadEndsWithTheMp3(true);
    }

    @Test
    public void cancelUploadMidwayStopsIt() throws Exception {
        // A 1,000,000-byte recording takes long enough that the first progress event arrives well
        // before the end, leaving time to cancel.
        connectWithRecording(1_000_000);
        driver.run("call " + CHANNEL + " uploadFile " + upload(1_000_000, true));
        waitFor("onUploadProgress");
        assertTrue(event("onUploadProgress").getDouble("progress") < 1.0);
        driver.run("call " + CHANNEL + " cancelUpload");
        // Gives the cancel time to finish, so onUploadComplete reports failure, no transcode is
        // started and the service is stopped.
        driver.run("wait 1500");

        JSONObject complete = event("onUploadComplete");
        assertFalse(complete.getBoolean("success"));
        assertFalse(output.toString().contains("onTranscodeComplete"));
        assertTrue(output.toString().contains("stop BluetoothUploadService"));
    }

    @Test
    public void aFileThatIsNoRecordingIsRefused() {
        driver.run("call " + CHANNEL + " uploadFile {\"fileName\":\"rec.wav\",\"fileIndex\":0,\"duration\":3,\"fileSize\":100}");
        // The first request is refused for a name other than .asr and the second for a size of 0.
        driver.run("call " + CHANNEL + " uploadFile {\"fileName\":\"rec.asr\",\"fileIndex\":0,\"duration\":3,\"fileSize\":0}");

        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // exactly how often the error line occurs.
        assertEquals(2, output.toString().split("reply uploadFile: error INVALID_UPLOAD_FILE", -1).length - 1);
    }

    @Test
    public void aDisconnectWithdrawsTheRequestAndTheCommandThatWait() {
        WifiTransferManager wifi = WifiTransferManager.Companion.get(driver.activity);
        List<Object> answers = new ArrayList<>();
        // Starts from a known state with no Wi-Fi connection.
        wifi.disconnect();
        // The hotspot is down, so the phone leaves the first request pending.
        wifi.connect("REC-1", UploadManager.HOTSPOT_PASSWORD, ok -> answers.add(ok));
        driver.run("wait 500");
        // This disconnect withdraws the pending request without calling its callback. Only the
        // second request is answered when the network becomes available, so the list holds a
        // single true.
        wifi.disconnect();
        wifi.connect("REC-1", UploadManager.HOTSPOT_PASSWORD, ok -> answers.add(ok));
        driver.run("wifi available");
        driver.run("wait 500");
        assertEquals(List.of(true), answers);

        // A command the recorder does not answer is waiting when the connection closes.
        driver.recorder.recorder.wifiOn = true;
        driver.run("wait 200");
        wifi.connectTcpChannels(tcp -> answers.add(tcp));
        // Polls for up to 50 × 100 ms until the TCP result is the second answer.
        for (int i = 0; i < 50 && answers.size() < 2; i++) {
            driver.run("wait 100");
        }
        // Byte 9 gets no answer from the recorder. The disconnect 500 ms later fails the command
        // with false long before its 15000 ms timeout.
        wifi.sendCommandWithTimeout(new byte[]{9}, 15000L, reply -> true, (ok, reply) -> answers.add(ok));
        driver.run("wait 500");
        wifi.disconnect();
        driver.run("wait 500");
        assertEquals(List.of(true, true, false), answers);
    }

    /**
     * Shared body of the Bluetooth and Wi-Fi upload tests. The transcode event and the upload
     * result must name the same MP3 path, and that file must hold the uploaded bytes.
     */
    private void uploadEndsWithTheMp3(boolean fast) throws Exception {
        byte[] content = connectWithRecording(20_000);
        driver.run("call " + CHANNEL + " uploadFile " + upload(content.length, fast));
        waitFor("onUploadComplete");

        JSONObject transcoded = event("onTranscodeComplete");
        JSONObject complete = event("onUploadComplete");
        assertEquals("rec.asr", complete.getString("fileName"));
        assertTrue(complete.getBoolean("success"));
        assertEquals(transcoded.getString("mp3Path"), complete.getString("mp3Path"));
        // The codec stand-in writes the recording's bytes as they are.
        assertArrayEquals(content, Files.readAllBytes(new File(complete.getString("mp3Path")).toPath()));
    }

    private byte[] connectWithRecording(int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding the random generator with the size gives the same content on every run.
        new Random(size).nextBytes(content);
        File file = folder.newFile("rec.asr");
        Files.write(file.toPath(), content);
        // The 3 is the recording's duration, matching "duration":3 in the upload request.
        driver.run("recorder add rec.asr 3 " + file);
        driver.run("call " + CHANNEL + " startScan {\"timeout\": 5}");
        driver.run("wait 500");
        driver.run("call " + CHANNEL + " connect {\"deviceId\":\"C0:FF:EE:00:00:01\"}");
        driver.run("wait 1000");
        return content;
    }

    private static String upload(int size, boolean fast) {
        // fileIndex 0 is the only recording the recorder holds. useFastUpload chooses between the
        // Wi-Fi path and the Bluetooth path.
        return "{\"fileName\":\"rec.asr\",\"fileIndex\":0,\"duration\":3,\"fileSize\":" + size + ",\"useFastUpload\":" + fast + "}";
    }

    private void waitFor(String event) {
        waitForLine("event " + CHANNEL + " " + event + " ");
    }

    private void waitForLine(String line) {
        // Waits for up to 100 × 100 ms of driver time. It never fails by itself; if the line never
        // appears, the checks that follow fail.
        for (int i = 0; i < 100 && !output.toString().contains(line); i++) {
            driver.run("wait 100");
        }
    }

    /**
     * Parses the JSON of the first line for the named event. It throws an AssertionError showing
     * the whole output when no such event was printed.
     */
    private JSONObject event(String name) throws Exception {
        String prefix = "event " + CHANNEL + " " + name + " ";
        for (String line : output.toString().split("\n")) {
            if (line.startsWith(prefix)) {
                return new JSONObject(line.substring(prefix.length()));
            }
        }
        throw new AssertionError("no " + name + " in:\n" + output);
    }
}
