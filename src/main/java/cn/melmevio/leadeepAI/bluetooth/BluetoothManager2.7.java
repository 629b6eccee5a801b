package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import badge.AppLog;
import app.bluetooth.Command;
import app.bluetooth.CommandResult;
import app.bluetooth.CommandTransactionResult;
import bluetooth.CommandType;
import app.bluetooth.DeviceInfo;
import app.bluetooth.DeviceStatus;
import app.bluetooth.FileManager;
import app.bluetooth.TaskScheduler;
import app.bluetooth.TransferMode;
import bluetooth.WifiSpecifierBuilders;

import bc.l_2;
import bc.p_2;
import bc.q_2;
import bc.r_2;

import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Set;

import pb.h0_2;

public final class BluetoothManager2 {
    public r_2 recordCallback;
    public volatile long bytesWritten;
    public p_2 failureCallback;
    public q_2 resultCallback;
    public volatile bc.a_2 activeCommand;
    public l_2 pathCallback;
    public bc.a_2 autoOffCallback;
    public volatile boolean forceCancelled;
    public boolean activeNotified;
    public boolean stalePurged;
    public double cachedTimeMs;
    public int cancelProbe;
    public volatile boolean uploadActive;
    public BluetoothGattCharacteristic charCmd;
    public volatile l_2 responseCallback;
    public FileOutputStream backupStream;
    public String currentFileName;
    public int currentDuration;
    public volatile long connectStartTime;
    public volatile boolean cachedStateValid;
    public Runnable connectTimeout;
    public final ob.d_2 adapterLazy;
    public DeviceInfo recordingState;
    public volatile int cachedState;
    public final DeviceStatus deviceStatus;
    public final Handler mainHandler;
    public volatile long sessionId;
    public final WifiSpecifierBuilders frameParser;
    public FileManager bondManager;
    public final TaskScheduler commandBuilder;
    public final Set connectedAddresses;
    public final Object lock;
    public TransferMode transferMode;

    /** Parses a recording status push (0x00): status byte, optional duration and file name. */
    public final void handleRecordingStatus(byte[] bytes) {
        // At least the type byte and the status byte are required. Shorter frames leave all state
        // untouched.
        if (bytes.length < 2) {
            return;
        }
        activeNotified = true;
        cancelPendingTasks();
        int status = bytes[1] & 0xff;
        String raw = pb.m_2.R(bytes, " ", null, null, 0, null, value -> hexOfByte((Byte) value), 30, null);
        AppLog.d("BluetoothManager", "\ud83d\udcf9 [BLE][0x00] \u539f\u59cb\u5f55\u97f3\u72b6\u6001\u901a\u77e5:");
        AppLog.d("BluetoothManager", "   \u2022 raw=" + raw);
        AppLog.d("BluetoothManager", "   \u2022 length=" + bytes.length);
        String statusHex = Integer.toString(status, lc.a_2.a(16));
        AppLog.d("BluetoothManager", "   \u2022 statusByte=0x" + lc.b0_2.k0(statusHex, 2, '0'));
        final int duration;
        if (bytes.length >= 4) {
            int high = bytes[2] & 0xff;
            int low = bytes[3] & 0xff;
            // Duration is big-endian in bytes 2 and 3, for example 0x01 0x2C gives 256 + 44 = 300
            // seconds. The largest value is 65535.
            duration = high << 8 | low;
            String highHex = Integer.toString(high, lc.a_2.a(16));
            AppLog.d("BluetoothManager", "   \u2022 durationHigh=0x" + lc.b0_2.k0(highHex, 2, '0') + " (" + high + ")");
            String lowHex = Integer.toString(low, lc.a_2.a(16));
            AppLog.d("BluetoothManager", "   \u2022 durationLow=0x" + lc.b0_2.k0(lowHex, 2, '0') + " (" + low + ")");
            AppLog.d("BluetoothManager", "   \u2022 parsedDuration=(" + high + " << 8) | " + low + " = " + duration + "s");
        } else {
            AppLog.w("BluetoothManager",
                    "\u26a0\ufe0f [BLE][0x00] \u6570\u636e\u957f\u5ea6\u4e0d\u8db3\uff0c\u65e0\u6cd5\u89e3\u6790 duration: length="
                    + bytes.length);
            duration = 0;
        }
        if (bytes.length > 4) {
            // The file name occupies bytes 4 to the end of the frame.
            byte[] nameBytes = pb.m_2.W(bytes, ic.e_2.l(4, bytes.length));
            String parsedName = lc.b0_2.Q0(new String(nameBytes, lc.c_2.b)).toString();
            AppLog.d("BluetoothManager",
                    "   \u2022 fileNameBytes="
                    + pb.m_2.R(nameBytes, " ", null, null, 0, null, value -> toHexByte((Byte) value), 30, null));
            AppLog.d("BluetoothManager", "   \u2022 parsedFileName='" + parsedName + "'");
            // An empty decoded name keeps the previous currentFileName rather than clearing it.
            if (parsedName.length() > 0) {
                currentFileName = parsedName;
                AppLog.d("BluetoothManager", "   \u2022 updatedCurrentFileName=" + parsedName);
            } else {
                AppLog.w("BluetoothManager",
                        "\u26a0\ufe0f [BLE][0x00] \u6587\u4ef6\u540d\u5b57\u8282\u89e3\u6790\u4e3a\u7a7a\uff0c\u4fdd\u7559 currentFileName="
                        + currentFileName);
            }
        } else {
            AppLog.w("BluetoothManager",
                    "\u26a0\ufe0f [BLE][0x00] \u65e0\u6587\u4ef6\u540d\u6570\u636e\uff0c\u4fdd\u7559 currentFileName="
                    + currentFileName);
        }
        // Status 3 marks a fragment boundary: the device keeps recording into a new file.
        boolean fragment = status == 3;
        // The name is taken before a fragment clears currentFileName, so the posted callback
        // reports the file that just ended, not the new one.
        String fileName = currentFileName;
        DeviceInfo state;
        // Status 1 and 3 both map to RECORDING and 2 to PAUSED. Every other value, including 0,
        // maps to IDLE.
        if (status != 1) {
            if (status == 2) {
                state = DeviceInfo.PAUSED;
            } else if (status != 3) {
                state = DeviceInfo.IDLE;
            } else {
                state = DeviceInfo.RECORDING;
            }
        } else {
            state = DeviceInfo.RECORDING;
        }
        recordingState = state;
        boolean recording = state == DeviceInfo.RECORDING;
        // A fragment starts a new file, so its duration restarts at 0 and the name is dropped
        // until a later push supplies one.
        currentDuration = fragment ? 0 : duration;
        if (fragment) {
            currentFileName = null;
        }
        // A fragment is reported here as code 1, so the state stays recording, while the callback
        // below still gets the raw status 3.
        applyRecordingState(this, fragment ? 1 : status, "0x00_recording_status", false, 4, null);
        AppLog.d("BluetoothManager", "\ud83d\udcf9 [BLE][0x00] \u5f55\u97f3\u72b6\u6001\u89e3\u6790\u7ed3\u679c:");
        String paddedStatus = lc.b0_2.k0(Integer.toString(status, lc.a_2.a(16)), 2, '0');
        String statusText;
        if (status != 0) {
            statusText = status != 1 ? status != 2 ? status != 3 ? "\u672a\u77e5" : "\u5206\u7247" : "\u6682\u505c" : "\u5f55\u97f3\u4e2d";
        } else {
            statusText = "\u505c\u6b62";
        }
        AppLog.d("BluetoothManager", "   \u2022 status=0x" + paddedStatus + " (" + statusText + ")");
        AppLog.d("BluetoothManager", "   \u2022 audioRunState=" + recordingState);
        AppLog.d("BluetoothManager", "   \u2022 duration=" + duration + "\u79d2");
        AppLog.d("BluetoothManager", "   \u2022 currentFileName=" + currentFileName);
        AppLog.d("BluetoothManager",
                "   \u2022 \u56de\u8c03\u76d1\u542c\u5668: onRecordingStateChanged=" + (recordCallback != null));
        // The lambda captures local copies, so later pushes that change the fields do not alter
        // what this callback reports.
        mainHandler.post(() -> notifyRecordingState(recording, status, fileName, duration, this));
    }

    public final CommandTransactionResult createPacket(byte[] bytes, CommandType type) {
        byte firstByte;
        // An empty frame yields first byte 0. The session and byte count are read at call time.
        Byte first = pb.m_2.B(bytes);
        if (first != null) {
            firstByte = first.byteValue();
        } else {
            firstByte = 0;
        }
        return new CommandTransactionResult(0L, firstByte, sessionId, bytesWritten, type, null, null, null, 0L, 0L, 0L, false, 4064, null);
    }

    public final void setStatusCallback(l_2 callback) {
        pathCallback = callback;
    }

    public final void failQuery(long queryVersion, String reason, l_2 callback) {
        Integer zero = 0;
        String fileName = "";
        // A zero connectStartTime means no recording state has been confirmed yet. The caller then
        // gets all-zero values with queryOk false.
        if (connectStartTime == 0L) {
            AppLog.w("BluetoothManager",
                    "\u26a0\ufe0f [0x1E] \u65e0\u5df2\u786e\u8ba4\u5f55\u97f3\u72b6\u6001\uff0c\u5ffd\u7565\u7b2c\u4e00\u6b210x01\u7ed3\u679c: reason="
                    + reason);
            ob.h_2[] entries = new ob.h_2[5];
            Boolean no = Boolean.FALSE;
            entries[0] = ob.l_2.a("isRecording", no);
            entries[1] = ob.l_2.a("code", zero);
            entries[2] = ob.l_2.a("duration", zero);
            entries[3] = ob.l_2.a("fileName", "");
            entries[4] = ob.l_2.a("queryOk", no);
            callback.a(h0_2.j(entries));
            return;
        }
        int code;
        // A valid cached state takes precedence over recordingState.
        if (cachedStateValid) {
            code = cachedState;
        } else {
            code = recordingState.getCode();
        }
        // Any code other than 1 or 2 is reported as 0. Duration and file name are reported only
        // for a nonzero code.
        if (code != 1 && code != 2) {
            code = 0;
        }
        int duration;
        if (code == 0) {
            duration = 0;
        } else {
            duration = currentDuration;
        }
        if (code != 0) {
            String name = currentFileName;
            if (name != null) {
                fileName = name;
            }
        }
        // queryVersion and connectStartTime appear only in the log here and are not compared.
        long currentVersion = connectStartTime;
        String codeHex = Integer.toString(code, lc.a_2.a(16));
        AppLog.w("BluetoothManager",
                "\u26a0\ufe0f [0x1E] 0x1E\u7ed3\u679c\u5df2\u8fc7\u671f\uff0c\u5ffd\u7565\u7b2c\u4e00\u6b210x01\u7ed3\u679c: reason="
                + reason + ", queryVersion=" + queryVersion + ", currentVersion=" + currentVersion + ", code=0x" + lc.b0_2.k0(codeHex, 2, '0'));
        callback.a(h0_2.j(ob.l_2.a("isRecording", code == 1), ob.l_2.a("code", code), ob.l_2.a("duration", duration),
                ob.l_2.a("fileName", fileName), ob.l_2.a("queryOk", Boolean.TRUE)));
    }

    /** Dispatches a response frame from the device by its first byte. */
    public final void handleBytes(byte[] bytes) {
        // Empty frames are dropped before being recorded, since there is no type byte to dispatch
        // on.
        if (bytes.length == 0) {
            return;
        }
        Command command = frameParser.currentCommand();
        // Each non-empty frame is recorded against the current command's session and byte count.
        // When no command is current, the manager's own values are used instead.
        bondManager.recordResponse(bytes, command != null ? command.getSessionId() : sessionId,
                command != null ? command.getBytesWritten() : bytesWritten, null);
        // Bytes are signed: -13 is 0xF3, -12 is 0xF4, -8 is 0xF8 and -31 is 0xE1.
        byte type = bytes[0];
        AppLog.d("BluetoothManager",
                "\ud83d\udce5 \u6536\u5230\u54cd\u5e94: "
                + pb.m_2.R(bytes, " ", null, null, 0, null, value -> byteToPrefixedHexCs((Byte) value), 30, null));
        // Every 0xF3 frame goes to onWifiSwitchResponse. The F3 00 01 check below runs as well and
        // is not an alternative to it.
        if (type == -13) {
            onWifiSwitchResponse(bytes);
        }
        if (type == -13 && bytes.length >= 3) {
            int first = bytes[1] & 0xff;
            int second = bytes[2] & 0xff;
            if (first == 0 && second == 1) {
                AppLog.w("BluetoothManager",
                        "\ud83e\uddea \u6536\u5230 F3 00 01 WiFi\u5173\u95ed\u72b6\u6001: fastTransferCallback="
                        + (autoOffCallback != null));
                mainHandler.post(() -> runFinishAction(this));
            }
        }
        // 0x04: 0x01/0x31 start a file upload, 0x02/0x32 end it.
        if (bytes.length >= 2 && type == 4) {
            int code = bytes[1] & 0xff;
            if (code == 2 || code == 50) {
                String codeHex = Integer.toString(code, lc.a_2.a(16)).toUpperCase(Locale.ROOT);
                AppLog.d("BluetoothManager",
                        "\u2705 \u68c0\u6d4b\u5230\u6587\u4ef6\u4f20\u8f93\u7ed3\u675f\u4fe1\u53f7 (0x04 0x"
                        + codeHex + ")");
                // While a backup stream is open, the end signal finishes that recording and the
                // upload completion path is skipped.
                if (backupStream != null) {
                    finishRecording(true);
                } else {
                    ob.h_2 pending;
                    // The flag is tested and cleared under the lock together with the read of
                    // activeCommand, so only the first end signal runs the completion. Repeats
                    // fall into the ignored branch.
                    synchronized (lock) {
                        if (!uploadActive) {
                            pending = ob.l_2.a(Boolean.FALSE, null);
                        } else {
                            uploadActive = false;
                            pending = ob.l_2.a(Boolean.TRUE, activeCommand);
                        }
                    }
                    boolean active = (Boolean) pending.a();
                    bc.a_2 completion = (bc.a_2) pending.b();
                    if (active) {
                        // The completion is posted after the lock is released, so it never runs
                        // while the lock is held.
                        mainHandler.post(() -> runSafely(completion));
                    } else {
                        AppLog.w("BluetoothManager",
                                "\u26a0\ufe0f \u5ffd\u7565\u672a\u6fc0\u6d3b\u6216\u5df2\u7ed3\u675f\u4e0a\u4f20\u7684 0x04 0x"
                                + Integer.toString(code, lc.a_2.a(16)));
                    }
                }
            } else if (code == 1 || code == 49) {
                String codeHex = Integer.toString(code, lc.a_2.a(16)).toUpperCase(Locale.ROOT);
                AppLog.d("BluetoothManager", "\ud83d\udce4 \u6587\u4ef6\u4e0a\u4f20\u5f00\u59cb (0x04 0x" + codeHex + ")");
            }
        }
        if (type == -8 && bytes.length >= 2) {
            handleHardwareLog(bytes);
        }
        // 0xF4 returns here, so none of the later checks run for it.
        if (type == -12) {
            onWifiInfo(bytes);
            return;
        }
        // Types 0, 1 and 2 all need byte 1, and types 1 and 2 also check for byte 2 before acting.
        if (bytes.length >= 2 && (type == 1 || type == 2 || type == 0)) {
            int operation = bytes[1] & 0xff;
            if (type == 1) {
                AppLog.d("BluetoothManager", "\ud83d\udcf9 \u6536\u5230\u542f\u52a8\u5f55\u97f3\u54cd\u5e94:");
                AppLog.d("BluetoothManager", "   \u2022 \u6570\u636e\u957f\u5ea6: " + bytes.length + " \u5b57\u8282");
                AppLog.d("BluetoothManager",
                        "   \u2022 \u539f\u59cb\u5b57\u8282: "
                        + pb.m_2.R(bytes, " ", null, null, 0, null, value -> byteToHexCs((Byte) value), 30, null));
                if (bytes.length >= 3) {
                    boolean success = operation == 1;
                    // The state byte is applied whether or not byte 1 reports success. Byte 1 is
                    // used only in the log.
                    int state = bytes[2] & 0xff;
                    String operationHex = Integer.toString(operation, lc.a_2.a(16));
                    AppLog.d("BluetoothManager",
                            "   \u2022 \u6210\u529f\u6807\u5fd7: 0x" + lc.b0_2.k0(operationHex, 2, '0') + " ("
                            + (success ? "\u6210\u529f" : "\u5931\u8d25") + ")");
                    String stateHex = Integer.toString(state, lc.a_2.a(16));
                    AppLog.d("BluetoothManager",
                            "   \u2022 \u5f55\u97f3\u72b6\u6001: 0x" + lc.b0_2.k0(stateHex, 2, '0') + " (" + (state != 0
                            ? state != 1 ? state != 2 ? "\u672a\u77e5" : "\u6682\u505c" : "\u5f55\u97f3\u4e2d"
                            : "\u505c\u6b62") + ")");
                    if (bytes.length > 3) {
                        byte[] nameBytes = pb.m_2.W(bytes, ic.e_2.l(3, bytes.length));
                        String name = lc.b0_2.Q0(new String(nameBytes, lc.c_2.b)).toString();
                        AppLog.d("BluetoothManager", "   \u2022 \u6587\u4ef6\u540d: '" + name + "'");
                        if (name.length() > 0) {
                            currentFileName = name;
                        }
                    }
                    // 1 maps to RECORDING, 2 to PAUSED and anything else to IDLE, and the raw byte
                    // is passed on below.
                    recordingState = state != 1 ? state != 2 ? DeviceInfo.IDLE : DeviceInfo.PAUSED : DeviceInfo.RECORDING;
                    currentDuration = 0;
                    applyRecordingState(this, state, "start_recording_response", false, 4, null);
                    mainHandler.post(() -> onRecordingStarted(this, state));
                }
            } else if (type == 2) {
                AppLog.d("BluetoothManager", "\ud83d\udcf9 \u6536\u5230\u505c\u6b62\u5f55\u97f3\u54cd\u5e94:");
                AppLog.d("BluetoothManager", "   \u2022 \u6570\u636e\u957f\u5ea6: " + bytes.length + " \u5b57\u8282");
                AppLog.d("BluetoothManager",
                        "   \u2022 \u539f\u59cb\u5b57\u8282: "
                        + pb.m_2.R(bytes, " ", null, null, 0, null, value -> formatHexByte((Byte) value), 30, null));
                if (bytes.length >= 3) {
                    int result = bytes[2] & 0xff;
                    boolean success = result == 1;
                    // Empty-file and fragment results are tested before success, because both
                    // carry operation 0 with a result other than 1.
                    boolean emptyFile = operation == 0 && result == 2;
                    boolean fragment = operation == 0 && result == 3;
                    String operationHex = lc.b0_2.k0(Integer.toString(operation, lc.a_2.a(16)), 2, '0');
                    String resultHex = Integer.toString(result, lc.a_2.a(16));
                    AppLog.d("BluetoothManager",
                            "   \u2022 operation: 0x" + operationHex + ", resultCode: 0x" + lc.b0_2.k0(resultHex, 2, '0') + ", success: "
                            + success);
                    if (emptyFile) {
                        // The name is captured before the fields are cleared so the failure
                        // callback can still report it.
                        String emptyName = currentFileName;
                        recordingState = DeviceInfo.IDLE;
                        currentFileName = null;
                        currentDuration = 0;
                        applyRecordingState(this, 0, "stop_recording_empty_file", false, 4, null);
                        AppLog.w("BluetoothManager",
                                "\u26a0\ufe0f \u7ed3\u675f\u5f55\u97f3\u5931\u8d25\uff1a\u6587\u4ef6\u4e3a\u7a7a\uff0cfileName="
                                + emptyName);
                        mainHandler.post(() -> notifyFailure(this, emptyName));
                    } else {
                        if (fragment) {
                            int fragmentDuration;
                            if (bytes.length >= 5) {
                                // Bytes 3 and 4 give a big-endian duration, for example 0x00 0x3C
                                // gives 60 seconds. The name starts at byte 5.
                                fragmentDuration = (bytes[3] & 0xff) << 8 | bytes[4] & 0xff;
                            } else {
                                fragmentDuration = 0;
                            }
                            String fragmentName;
                            if (bytes.length > 5) {
                                fragmentName = lc.b0_2.Q0(new String(pb.m_2.W(bytes, ic.e_2.l(5, bytes.length)), lc.c_2.b)).toString();
                            } else {
                                fragmentName = "";
                            }
                            // If the frame has no name, the last known file name is used, then "",
                            // so the callback never receives null.
                            if (fragmentName.length() == 0) {
                                fragmentName = currentFileName;
                                if (fragmentName == null) {
                                    fragmentName = "";
                                }
                            }
                            recordingState = DeviceInfo.RECORDING;
                            currentDuration = 0;
                            currentFileName = null;
                            applyRecordingState(this, 1, "stop_recording_fragment", false, 4, null);
                            AppLog.w("BluetoothManager",
                                    "\u2139\ufe0f \u6536\u5230\u81ea\u52a8\u5206\u7247\u72b6\u6001\uff0c\u8f6c\u53d1 Flutter \u6301\u4e45\u5316\u4e0a\u4e00\u5206\u7247 \u2014 duration:"
                                    + fragmentDuration + "s, fileName:" + fragmentName);
                            String savedName = fragmentName;
                            int savedDuration = fragmentDuration;
                            mainHandler.post(() -> notifyError(this, savedName, savedDuration));
                            // A fragment returns early and leaves the state at RECORDING, because
                            // the device keeps recording.
                            return;
                        }
                        if (success) {
                            if (operation != 0) {
                                if (operation != 1) {
                                    if (operation != 2) {
                                        AppLog.w("BluetoothManager",
                                                "\u26a0\ufe0f \u672a\u77e5\u5f55\u97f3\u63a7\u5236\u64cd\u4f5c: 0x"
                                                + Integer.toString(operation, lc.a_2.a(16)));
                                    } else {
                                        recordingState = DeviceInfo.PAUSED;
                                        applyRecordingState(this, 2, "pause_recording_success", false, 4, null);
                                        AppLog.d("BluetoothManager", "\u23f8\ufe0f \u6682\u505c\u5f55\u97f3\u6210\u529f");
                                        mainHandler.post(() -> notifyFileFailure(this));
                                    }
                                } else {
                                    recordingState = DeviceInfo.RECORDING;
                                    applyRecordingState(this, 1, "resume_recording_success", false, 4, null);
                                    AppLog.d("BluetoothManager", "\u25b6\ufe0f \u7ee7\u7eed\u5f55\u97f3\u6210\u529f");
                                    mainHandler.post(() -> clearPendingState(this));
                                }
                            } else {
                                recordingState = DeviceInfo.IDLE;
                                int stopDuration;
                                if (bytes.length >= 5) {
                                    stopDuration = (bytes[3] & 0xff) << 8 | bytes[4] & 0xff;
                                } else {
                                    stopDuration = 0;
                                }
                                // This path has no fallback to currentFileName, so a frame of 5
                                // bytes or fewer reports an empty name.
                                String stopName = bytes.length > 5
                                        ? lc.b0_2.Q0(new String(pb.m_2.W(bytes, ic.e_2.l(5, bytes.length)), lc.c_2.b))
                                        .toString() : "";
                                currentFileName = null;
                                currentDuration = 0;
                                applyRecordingState(this, 0, "stop_recording_success", false, 4, null);
                                AppLog.d("BluetoothManager",
                                        "\u23f9\ufe0f \u505c\u6b62\u5f55\u97f3\u6210\u529f \u2014 duration:" + stopDuration
                                        + "s, fileName:" + stopName);
                                int savedDuration = stopDuration;
                                mainHandler.post(() -> notifyCallbackFailure(this, stopName, savedDuration));
                            }
                        } else {
                            // A failed control command is only logged. The recording state and
                            // file fields stay unchanged.
                            AppLog.e("BluetoothManager",
                                    "\u274c \u5f55\u97f3\u63a7\u5236\u547d\u4ee4\u5931\u8d25 \u2014 operation: 0x"
                                    + Integer.toString(operation, lc.a_2.a(16)));
                        }
                    }
                }
            } else if (type == 0 && operation <= 3) {
                AppLog.d("BluetoothManager",
                        "\ud83d\udd14 [BLE][0x00] \u6536\u5230\u8bbe\u5907\u4e3b\u52a8\u63a8\u9001\u5f55\u97f3\u72b6\u6001\u901a\u77e5");
                handleRecordingStatus(bytes);
                return;
            }
        }
        // Byte 1 is the battery level and byte 2, if present, the charging status. The
        // notification is posted even when byte 2 is missing.
        if (type == -31 && bytes.length >= 2) {
            deviceStatus.setBatteryLevel(bytes[1] & 0xff);
            if (bytes.length > 2) {
                deviceStatus.setChargingStatus(bytes[2] & 0xff);
            }
            mainHandler.post(() -> notifyVersionInfo(this));
        }
    }

    /** Sends command 0x06 carrying two length-prefixed UTF-8 strings. */
    public final void sendFileTransferRequest(String firstValue, String secondValue, l_2 callback) {
        Charset utf8 = lc.c_2.b;
        byte[] bytes = firstValue.getBytes(utf8);
        byte[] bytes2 = secondValue.getBytes(utf8);
        // The layout is [0x06][len1][bytes1][len2][bytes2]. For example, "ab" and "xyz" give 06 02
        // 61 62 03 78 79 7A, which is 2 + 3 + 3 = 8 bytes.
        byte[] packet = new byte[bytes.length + 3 + bytes2.length];
        packet[0] = 6;
        // Each length is stored in one byte, so each encoded string must fit in 255 bytes for the
        // prefix to match.
        packet[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, packet, 2, bytes.length);
        packet[bytes.length + 2] = (byte) bytes2.length;
        System.arraycopy(bytes2, 0, packet, bytes.length + 3, bytes2.length);
        enqueueCommand(this, packet, null, null, null, result -> completeWithResult(callback, (CommandResult) result), 14, null);
    }

    public final void setRecordingListener(r_2 listener) {
        recordCallback = listener;
    }
}
