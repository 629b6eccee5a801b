/*
 * A simulated recorder whose state lives only in memory and whose replies are built from fixed
 * values, with no radio, audio capture or firmware behind it.
 */
package standin.recorder;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stands in for the Bluetooth recorder itself (the device behind the GATT service that
 * RecorderPeripheral offers): the state it keeps (recordings, battery, storage, record mode,
 * binding, Wi-Fi, firmware update) and the frames it answers to each frame the phone writes, in
 * the layouts the app's parsers and reply matchers read.
 */
public final class Recorder {
    /**
     * Every instance reports this one fixed identity; nothing here reads it from hardware.
     */
    public static final String NAME = "Leadeep-RC01";
    public static final String SN = "LDRC000000000001";
    public static final String DEV_TYPE = "ARP501000001";
    public static final String FIRMWARE = "V1.0.3";
    public static final String SSID = "Leadeep-RC01-AP";
    /** Factory info: 16 characters, the colour digit (1, black) at index 8. */
    public static final String FACTORY_INFO = "ARP501XX10000001";
    public static final UUID COMMAND = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RESPONSE = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID FILE = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID STREAM = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
    /** The record mode that keeps audio on the device; the others stream it while recording. */
    public static final byte ONLY_RECORD = 0x0F;
    /** Bytes of a file or log sent per notification; fits the MTU of 517 the app asks for. */
    public static final int CHUNK = 480;
    public static final long TOTAL_KB = 32L * 1024 * 1024;

    /** One recording on the device; its content is a local file. */
    public static final class Recording {
        public String name;
        public final int seconds;
        public final byte[] content;

        public Recording(String name, int seconds, byte[] content) {
            this.name = name;
            this.seconds = seconds;
            this.content = content;
        }
    }

    /** A frame the device notifies on one of its characteristics. */
    public static final class Frame {
        public final UUID characteristic;
        public final byte[] value;

        public Frame(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    public final List<Recording> recordings = new ArrayList<>();
    /**
     * Battery stays at 85 unless a script changes the field, unlike a real battery; nothing here
     * drains or charges it.
     */
    public int battery = 85;
    public int charging;
    public byte recordMode = ONLY_RECORD;
    public boolean bound;
    public int bindingResult = -1;
    public boolean wifiOn;
    public int transferMode;
    public long rtcSeconds;
    /** 0 idle, 1 recording, 2 paused, as the app's 0x00 / 0x1E frames code it. */
    public int state;
    public String currentName;
    public long runningSince;
    public long recordedMs;
    public byte[] hardwareLog = "recorder log\n".getBytes(StandardCharsets.UTF_8);
    public ByteArrayOutputStream otaData;
    public byte[] otaMd5;

    public synchronized void add(String name, int seconds, File content) throws IOException {
        recordings.add(new Recording(name, seconds, Files.readAllBytes(content.toPath())));
    }

    public synchronized long usedKb() {
        long bytes = 0;
        for (Recording recording : recordings) {
            bytes += recording.content.length;
        }
        return (bytes + 1023) / 1024;
    }

    /** The 0x00 push the device sends when the phone turns on its notifications: code, duration, name. */
    public synchronized byte[] statusPush() {
        byte[] status = status((byte) 0x00, state);
        byte[] push = Arrays.copyOf(status, status.length - 1);
        System.arraycopy(status, 5, push, 4, status.length - 5);
        return push;
    }

    /** Bytes written on the OTA data characteristic while an update is open. */
    public synchronized void otaChunk(byte[] chunk) {
        if (otaData != null) {
            otaData.write(chunk, 0, chunk.length);
        }
    }

    /** Every frame the device sends back for one command frame, in order. */
    public synchronized List<Frame> answer(byte[] frame) {
        List<Frame> out = new ArrayList<>();
        if (frame.length == 0) {
            return out;
        }
        int sub = frame.length > 1 ? frame[1] & 0xFF : -1;
        switch (frame[0] & 0xFF) {
            case 0x01:
                startRecording(out);
                break;
            case 0x02:
                control(sub, out);
                break;
            case 0x03:
                fileList(out);
                break;
            case 0x04:
                sendFile(frame, out);
                break;
            case 0x05: {
                Recording recording = find(text(frame, 1));
                if (recording != null) {
                    recordings.remove(recording);
                }
                reply(out, 0x05, recording != null ? 1 : 0);
                break;
            }
            case 0x06: {
                String oldName = text(frame, 1);
                int at = 2 + (frame[1] & 0xFF);
                Recording recording = find(oldName);
                if (recording != null && at < frame.length) {
                    recording.name = text(frame, at);
                }
                reply(out, 0x06, recording != null ? 1 : 0);
                break;
            }
            case 0x0A:
                transferMode = sub;
                reply(out, 0x0A, sub, 1);
                break;
            case 0x0B:
                bound = sub == 1;
                reply(out, 0x0B, sub, 1);
                break;
            case 0x0D:
                recordMode = frame[1];
                reply(out, 0x0D, 1);
                break;
            case 0x0E:
                reply(out, 0x0E, 1, recordMode & 0xFF);
                break;
            case 0x1E:
                out.add(new Frame(RESPONSE, status((byte) 0x1E, state)));
                break;
            case 0x48: {
                byte[] info = new byte[16];
                info[0] = 0x48;
                info[1] = (byte) battery;
                info[2] = (byte) charging;
                info[3] = (byte) (wifiOn ? 1 : 0);
                info[5] = (byte) state;
                writeInt(info, 6, TOTAL_KB);
                writeInt(info, 10, usedKb());
                info[14] = (byte) (recordings.size() >> 8);
                info[15] = (byte) recordings.size();
                out.add(new Frame(RESPONSE, info));
                break;
            }
            case 0xE1:
                reply(out, 0xE1, battery, charging);
                break;
            case 0xE5:
                bindingResult = sub;
                break;
            case 0xE6:
                reply(out, 0xE6, 3, 1);
                break;
            case 0xE7:
                rtcSeconds = frame.length >= 5 ? readInt(frame, 1) : 0;
                reply(out, 0xE7, 1);
                break;
            case 0xE8: {
                byte[] storage = new byte[9];
                storage[0] = (byte) 0xE8;
                writeInt(storage, 1, TOTAL_KB);
                writeInt(storage, 5, usedKb());
                out.add(new Frame(RESPONSE, storage));
                break;
            }
            case 0xE9:
                if (sub != 0) {
                    recordings.clear();
                }
                bound = false;
                reply(out, 0xE9, 1);
                break;
            case 0xF2:
                out.add(new Frame(RESPONSE, concat(new byte[]{(byte) 0xF2}, FIRMWARE.getBytes(StandardCharsets.US_ASCII))));
                break;
            case 0xF3:
                wifiOn = sub == 1;
                reply(out, 0xF3, sub, 1);
                if (wifiOn) {
                    byte[] info = ("ssid:" + SSID + ":ver:" + FIRMWARE).getBytes(StandardCharsets.US_ASCII);
                    out.add(new Frame(RESPONSE, concat(new byte[]{(byte) 0xF4, (byte) info.length}, info)));
                }
                break;
            case 0xF6:
                ota(frame, sub, out);
                break;
            case 0xF8:
                hardwareLog(sub, out);
                break;
            case 0xF9:
                out.add(new Frame(RESPONSE, concat(new byte[]{(byte) 0xF9, 0x01}, FACTORY_INFO.getBytes(StandardCharsets.US_ASCII))));
                break;
            default:
                // A real recorder ignores what it does not know; the phone's own timeout ends it.
                break;
        }
        return out;
    }

    /** The unsolicited hardware-log upload: start, the log in chunks, finish. */
    public synchronized List<Frame> logUpload() {
        List<Frame> out = new ArrayList<>();
        reply(out, 0xF8, 1, 1);
        for (int at = 0; at < hardwareLog.length; at += CHUNK) {
            byte[] part = Arrays.copyOfRange(hardwareLog, at, Math.min(at + CHUNK, hardwareLog.length));
            out.add(new Frame(RESPONSE, concat(new byte[]{(byte) 0xF8}, part)));
        }
        reply(out, 0xF8, 2);
        return out;
    }

    private void hardwareLog(int sub, List<Frame> out) {
        if (sub == 1) {
            out.addAll(logUpload());
        } else {
            reply(out, 0xF8, sub, 1);
        }
    }

    private void startRecording(List<Frame> out) {
        if (state == 0) {
            currentName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".asr";
            recordedMs = 0;
        }
        if (state != 1) {
            runningSince = SystemClock.uptimeMillis();
        }
        state = 1;
        out.add(new Frame(RESPONSE, concat(new byte[]{0x01, 0x01, 0x01}, currentName.getBytes(StandardCharsets.UTF_8))));
    }

    private void control(int operation, List<Frame> out) {
        if (state == 0) {
            reply(out, 0x02, operation, 0);
            return;
        }
        if (operation == 0) {
            int seconds = seconds();
            if (seconds == 0) {
                state = 0;
                reply(out, 0x02, 0, 2);
                return;
            }
            byte[] name = currentName.getBytes(StandardCharsets.UTF_8);
            // No audio is captured, so the new recording is all zero bytes, 320 per second of
            // duration; a 3-second recording holds 960 bytes.
            Recording recording = new Recording(currentName, seconds, new byte[seconds * 320]);
            recordings.add(recording);
            state = 0;
            if (recordMode != ONLY_RECORD) {
                chunks(recording.content, STREAM, out);
            }
            out.add(new Frame(RESPONSE, concat(new byte[]{0x02, 0x00, 0x01, (byte) (seconds >> 8), (byte) seconds}, name)));
            if (recordMode != ONLY_RECORD) {
                reply(out, 0x04, 2);
            }
            return;
        }
        if (operation == 2 && state == 1) {
            recordedMs += SystemClock.uptimeMillis() - runningSince;
            state = 2;
        } else if (operation == 1 && state == 2) {
            runningSince = SystemClock.uptimeMillis();
            state = 1;
        }
        reply(out, 0x02, operation, 1);
    }

    private int seconds() {
        long ms = recordedMs + (state == 1 ? SystemClock.uptimeMillis() - runningSince : 0);
        return (int) Math.min(ms / 1000, 0xFFFF);
    }

    /** Layout of the 0x1E reply: code, duration, name length, name. */
    private byte[] status(byte opcode, int code) {
        byte[] name = code == 0 || currentName == null ? new byte[0] : currentName.getBytes(StandardCharsets.UTF_8);
        int seconds = code == 0 ? 0 : seconds();
        return concat(new byte[]{opcode, (byte) code, (byte) (seconds >> 8), (byte) seconds, (byte) name.length}, name);
    }

    /** Pages of at most 10 entries; a page of fewer than 10 ends the list. */
    private void fileList(List<Frame> out) {
        int page = 0;
        do {
            List<Recording> entries = recordings.subList(page, Math.min(page + 10, recordings.size()));
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            chunk.write(0x03);
            chunk.write(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                Recording recording = entries.get(i);
                byte[] name = recording.name.getBytes(StandardCharsets.UTF_8);
                byte[] size = new byte[4];
                writeInt(size, 0, recording.content.length);
                chunk.write(page + i);
                chunk.write(recording.seconds >> 8);
                chunk.write(recording.seconds);
                chunk.write(name.length);
                chunk.write(name, 0, name.length);
                chunk.write(size, 0, 4);
            }
            out.add(new Frame(RESPONSE, chunk.toByteArray()));
            page += 10;
        } while (page <= recordings.size());
    }

    /** Streams a recording asked for by index byte or by name: 04 01, its bytes, 04 02. */
    private void sendFile(byte[] frame, List<Frame> out) {
        Recording recording = frame.length > 2 ? find(text(frame, 1)) : null;
        if (recording == null && frame.length == 2 && (frame[1] & 0xFF) < recordings.size()) {
            recording = recordings.get(frame[1] & 0xFF);
        }
        if (recording == null) {
            reply(out, 0x04, 0);
            return;
        }
        reply(out, 0x04, 1);
        chunks(recording.content, FILE, out);
        reply(out, 0x04, 2);
    }

    /** F6 01|04 + MD5 opens an update, F6 07 reports progress, F6 02 checks the MD5. */
    private void ota(byte[] frame, int sub, List<Frame> out) {
        if ((sub == 1 || sub == 4) && frame.length == 18) {
            otaMd5 = Arrays.copyOfRange(frame, 2, 18);
            otaData = new ByteArrayOutputStream();
            reply(out, 0xF6, 1);
        } else if (sub == 2) {
            // The update is only checked against its MD5. Nothing is installed, so FIRMWARE still
            // reports the same version after a successful update.
            boolean ok = otaData != null && Arrays.equals(md5(otaData.toByteArray()), otaMd5);
            otaData = null;
            reply(out, 0xF6, ok ? 2 : 3);
        } else if (sub == 1 || sub == 4) {
            reply(out, 0xF6, 0);
        }
    }

    private static void chunks(byte[] content, UUID characteristic, List<Frame> out) {
        for (int at = 0; at < content.length; at += CHUNK) {
            out.add(new Frame(characteristic, Arrays.copyOfRange(content, at, Math.min(at + CHUNK, content.length))));
        }
    }

    private Recording find(String name) {
        for (Recording recording : recordings) {
            if (recording.name.equals(name)) {
                return recording;
            }
        }
        return null;
    }

    /** A length-prefixed UTF-8 string at the given offset. */
    private static String text(byte[] frame, int at) {
        if (at >= frame.length) {
            return "";
        }
        int length = Math.min(frame[at] & 0xFF, frame.length - at - 1);
        return new String(frame, at + 1, length, StandardCharsets.UTF_8);
    }

    private static void reply(List<Frame> out, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        out.add(new Frame(RESPONSE, value));
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] value = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, value, head.length, tail.length);
        return value;
    }

    private static void writeInt(byte[] to, int at, long value) {
        to[at] = (byte) (value >> 24);
        to[at + 1] = (byte) (value >> 16);
        to[at + 2] = (byte) (value >> 8);
        to[at + 3] = (byte) value;
    }

    private static long readInt(byte[] from, int at) {
        return (from[at] & 0xFFL) << 24 | (from[at + 1] & 0xFF) << 16 | (from[at + 2] & 0xFF) << 8 | from[at + 3] & 0xFF;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
