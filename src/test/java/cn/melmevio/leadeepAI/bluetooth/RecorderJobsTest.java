/*
 * Runs each recorder job through the Bluetooth method channel against the Recorder object that the
 * Driver holds, reading its fields to check what reached the device. Most tests first call
 * connect(), which scans, connects and then clears the output, so reply indices start at the
 * test's own calls. Time passes in two ways: driver.waitFor for driver-run work, and advance() for
 * the main looper, where recording durations and the app's delays are counted. Results are checked
 * through printed reply and event lines and through the Recorder's state.
 */
package cn.melmevio.leadeepAI.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.recorder.Recorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The recorder jobs B1 to B10, each through the Bluetooth channel against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {
    public static final String CHANNEL = "call cn.melmevio.leadeepai/bluetooth ";
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));
    /**
     * The device-side object that tests change (battery, wifiOn) and inspect (bound,
     * bindingResult, recordings, rtcSeconds).
     */
    public final Recorder recorder = driver.recorder.recorder;

    @Test
    public void scanFindsTheRecorder() {
        call("startScan {\"timeout\": 5}");
        // 300 ms is enough for the scan to report the recorder. The expected event gives its id,
        // name, RSSI, serial number and device type.
        driver.waitFor(300);
        assertTrue(lines().contains("reply startScan: success {\"started\":true,\"code\":\"started\",\"message\":\"蓝牙扫描已启动\"}"));
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onDeviceDiscovered {\"devices\":[{\"id\":\"C0:FF:EE:00:00:01\","
                + "\"name\":\"Leadeep-RC01\",\"rssi\":-52,\"sn\":\"LDRC000000000001\",\"devType\":\"ARP501000001\"}]}"));
    }

    @Test
    public void autoConnectFindsTheTargetAndBinds() {
        call("startAutoConnect {\"targetSn\": \"LDRC000000000001\", \"targetName\": \"Leadeep-RC01\"}");
        // Auto-connect finds the device by serial number and name. The wait lets it connect and
        // initialize before binding starts.
        driver.waitFor(1500);
        call("bindDevice");
        call("notifyBindingResult {\"success\": true}");
        call("saveBindingInfo {\"sn\": \"LDRC000000000001\", \"name\": \"Leadeep-RC01\"}");
        call("hasBoundDevice");
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onConnectionStateChanged "
                + "{\"status\":\"connected\",\"deviceName\":\"Leadeep-RC01\",\"sn\":\"LDRC000000000001\"}"));
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onDeviceInitialized null"));
        assertEquals(List.of("reply startAutoConnect: success null", "reply bindDevice: success true",
                "reply notifyBindingResult: success true", "reply saveBindingInfo: success true",
                "reply hasBoundDevice: success true"), replies());
        // The bind steps reach the device: it is marked bound and records a binding result of 1
        // for the success flag that was sent.
        assertTrue(recorder.bound);
        assertEquals(1, recorder.bindingResult);
    }

    @Test
    public void deviceInformationComesFromTheRecorder() {
        connect();
        // Setting the battery on the device side shows that getBatteryLevel reads the recorder
        // rather than a cached value.
        recorder.battery = 40;
        call("getBatteryLevel");
        call("getFirmwareVersion");
        call("getStorageSpace");
        call("getFactoryBlueTooth");
        call("syncRTC");
        List<String> replies = replies();
        assertEquals("reply getBatteryLevel: success 40", replies.get(0));
        assertEquals("reply getFirmwareVersion: success \"V1.0.3\"", replies.get(1));
        // 32768.0MB is the 32 GB total shown in megabytes with one decimal.
        assertEquals("reply getStorageSpace: success \"used:0.0MB,total:32768.0MB\"", replies.get(2));
        assertTrue(replies.get(3), replies.get(3).contains("\"deviceColor\":1"));
        assertEquals("reply syncRTC: success true", replies.get(4));
        // syncRTC sends the phone's current time in seconds. A one-minute margin keeps the check
        // from depending on how fast the test runs.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - recorder.rtcSeconds) < 60);
    }

    @Test
    public void recordingIsStartedPausedResumedAndStopped() {
        connect();
        call("setRecordMode {\"mode\": \"recordAndUpload\"}");
        call("startRecording");
        // 1200 ms recorded before the pause. queryRecordingStatus then reports code 2 and a
        // duration of 1, the whole seconds recorded so far.
        advance(1200);
        call("pauseRecording");
        call("queryRecordingStatus");
        advance(1200);
        call("resumeRecording");
        advance(1200);
        call("stopRecording");
        advance(300);
        assertEquals(List.of("reply setRecordMode: success true", "reply startRecording: success true",
                "reply pauseRecording: success true",
                "reply queryRecordingStatus: success {\"isRecording\":false,\"code\":2,\"duration\":1,\"fileName\":\""
                        + recorder.recordings.get(0).name + "\",\"queryOk\":true}",
                "reply resumeRecording: success true", "reply stopRecording: success true"), replies());
        // Only recorded time counts: 1200 ms before the pause plus 1200 ms after resuming is 2400
        // ms, stored as 2 seconds. The 1200 ms spent paused is left out.
        assertEquals(2, recorder.recordings.get(0).seconds);
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onRecordingStateChanged {\"isRecording\":false,"
                + "\"code\":0,\"fileName\":\"" + recorder.recordings.get(0).name + "\",\"duration\":2}"));
        // The completed file's path is not fixed, so only the event's opening is matched.
        assertTrue(output.toString(), output.toString().contains("onRecordingFileComplete {\"filePath\":\""));
    }

    @Test
    public void filesAreListedRenamedAndDeleted() throws Exception {
        // The recordings are added before connect(), so the device already holds them when the
        // phone first connects.
        recorder.add("20240101_120000.asr", 12, file("a", new byte[2000]));
        recorder.add("20240102_090000.asr", 300, file("b", new byte[700]));
        connect();
        call("renameFile {\"oldName\": \"20240101_120000.asr\", \"newName\": \"meeting.asr\"}");
        call("deleteFile {\"fileName\": \"20240102_090000.asr\"}");
        call("getFileList");
        // After the rename and the delete only one file is left, index 0, keeping its duration of
        // 12 and size of 2000 under the new name.
        assertEquals(List.of("reply renameFile: success true", "reply deleteFile: success true",
                "reply getFileList: success [{\"index\":0,\"duration\":12,\"name\":\"meeting.asr\",\"fileSize\":2000}]"), replies());
    }

    @Test
    public void rawCommandsAnswerAndCancel() {
        connect();
        // Each raw command carries its own timeout and correlation id. The first is answered
        // within its 2000 ms.
        call("sendCommand {\"command\": [225], \"timeoutMs\": 2000, \"correlationId\": \"battery\"}");
        // The device does not answer this one within its 10000 ms, so it is still waiting when the
        // cancel arrives.
        call("sendCommand {\"command\": [122, 1], \"timeoutMs\": 10000, \"correlationId\": \"slow\"}");
        call("cancelCommand {\"correlationId\": \"slow\"}");
        call("cancelCommand {\"correlationId\": \"slow\"}");
        List<String> replies = replies();
        assertTrue(replies.get(0), replies.get(0).contains("\"commandCode\":225,") && replies.get(0).contains("\"status\":\"success\",")
                && replies.get(0).contains("\"response\":[225,85,0]"));
        // The cancelled command's own reply comes before the cancelCommand reply and gives the
        // caller as the reason.
        assertTrue(replies.get(1), replies.get(1).contains("\"status\":\"cancelled\",\"cancelReason\":\"caller\""));
        // The first cancel finds the pending command and returns true. The second finds nothing
        // under that id and returns false.
        assertEquals(List.of("reply cancelCommand: success true", "reply cancelCommand: success false"), replies.subList(2, 4));
    }

    @Test
    public void unbindSequenceErasesAndLifecycleDrains() throws Exception {
        recorder.add("20240101_120000.asr", 12, file("a", new byte[2000]));
        connect();
        // keepRecordings false asks the unbind sequence to erase the device's files. The advance
        // below lets its delayed steps finish.
        call("executeUnbindSequence {\"keepRecordings\": false}");
        advance(1500);
        call("beginBluetoothLifecycle {\"reason\": \"unbind\"}");
        call("finishBluetoothLifecycle {\"reason\": \"unbind\"}");
        List<String> replies = replies();
        assertTrue(replies.get(0), replies.get(0).startsWith("reply executeUnbindSequence: success {\"success\":true,"));
        // Begin reports the lifecycle as drained and finish reports it as finished, both echoing
        // the unbind reason.
        assertTrue(replies.get(1), replies.get(1).startsWith("reply beginBluetoothLifecycle: success {\"state\":\"drained\",\"reason\":\"unbind\""));
        assertTrue(replies.get(2), replies.get(2).startsWith("reply finishBluetoothLifecycle: success {\"state\":\"finished\",\"reason\":\"unbind\""));
        assertTrue(recorder.recordings.isEmpty());
    }

    @Test
    public void firmwareUpdateSendsTheFileWithProgress() throws Exception {
        // 3000 bytes of a fixed value keep the file and its checksum the same on every run.
        byte[] firmware = new byte[3000];
        Arrays.fill(firmware, (byte) 7);
        File file = file("fw", firmware);
        // %032x pads the hex to 32 digits, because BigInteger drops leading zeros that an MD5
        // string keeps.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(firmware)));
        connect();
        call("sendOtaFile {\"filePath\": \"" + file + "\", \"serverMd5\": \"" + md5 + "\", \"chipType\": \"main\"}");
        driver.waitFor(3000);
        assertEquals(List.of("reply sendOtaFile: success true"), replies());
        // At the end the progress event reports 1, meaning the whole file was sent.
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onOtaProgress {\"progress\":1,\"speed\":0}"));
    }

    @Test
    public void hardwareLogIsSavedAndStorageFullReported() throws Exception {
        connect();
        // These text commands make the recorder push a log file to the phone and then report that
        // its log storage is full.
        driver.run("recorder log " + file("log", "line one\nline two\n".getBytes(StandardCharsets.UTF_8)));
        driver.run("recorder logfull");
        // Takes the saved path out of the first completion event. If no event was printed the path
        // is empty, and reading it fails instead of passing.
        String saved = lines().stream().filter(l -> l.contains("onHardwareLogComplete")).findFirst().orElse("")
                .replaceFirst(".*\"filePath\":\"(.*)\"}$", "$1");
        assertArrayEquals("line one\nline two\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(saved).toPath()));
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onHardwareLogStorageFull null"));
    }

    @Test
    public void bluetoothSwitchAndScanFailureReachDart() {
        call("startScan {\"timeout\": 5}");
        // The scan failure reaches Dart as an onError event whose message carries the failure code
        // 3. Switching Bluetooth off and on sends an onBluetoothStateChanged event each time.
        driver.run("bluetooth scanfail");
        driver.run("bluetooth off");
        call("isBluetoothEnabled");
        driver.run("bluetooth on");
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onError {\"code\":\"scan_failed\",\"message\":\"系统蓝牙扫描失败(3)\"}"));
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onBluetoothStateChanged {\"enabled\":false}"));
        assertTrue(lines().contains("reply isBluetoothEnabled: success false"));
        assertTrue(lines().contains("event cn.melmevio.leadeepai/bluetooth onBluetoothStateChanged {\"enabled\":true}"));
    }

    /**
     * Scan, connect by the recorder's id and wait for setup. Resetting the output afterwards keeps
     * the connection traffic out of each test's reply list.
     */
    private void connect() {
        call("startScan {\"timeout\": 5}");
        driver.waitFor(300);
        call("connect {\"deviceId\": \"C0:FF:EE:00:00:01\"}");
        driver.waitFor(1000);
        output.reset();
    }

    /** The recorder's clock and the app's delays both run on the main looper's time. */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void call(String method) {
        driver.run(CHANNEL + method);
    }

    /**
     * Every helper file is a new temp file removed when the JVM exits, so tests never share
     * recording or firmware data.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = File.createTempFile("recorder-" + name, ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return file;
    }

    private List<String> lines() {
        // Splits on newlines so whole-line contains checks compare complete lines, not fragments.
        return Arrays.asList(output.toString().split("\n"));
    }

    private List<String> replies() {
        return lines().stream().filter(l -> l.startsWith("reply ")).collect(Collectors.toList());
    }
}
