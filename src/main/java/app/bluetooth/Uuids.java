/*
 * Supplies the fixed UUIDs of one service, seven characteristics and one descriptor, plus the
 * device name list, through a singleton whose getters only return shared static values. Many
 * getters are aliases that map a role onto one of the same few characteristics.
 */
package app.bluetooth;

import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class Uuids {
    public static final Uuids INSTANCE = new Uuids();
    /**
     * The service and its characteristics share every digit except the last one of the first
     * group.
     */
    public static final UUID serviceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID txCharUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID rxCharUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID ackCharUuid = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID statusCharUuid = UUID.fromString("6E400006-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID controlCharUuid = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID errorCharUuid = UUID.fromString("6E400007-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, which is written to
     * turn notifications or indications on.
     */
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Holds whatever CollectionsKt.listOf returns for the single name given.
     */
    public static final List deviceNames = CollectionsKt.listOf("Leadeep");

    /**
     * The getters only return static fields, so INSTANCE holds no state of its own.
     */
    public final UUID getAckCharUuid() {
        return ackCharUuid;
    }

    public final UUID getDescriptorUuid() {
        return descriptorUuid;
    }

    public final UUID getTxCharUuid() {
        return txCharUuid;
    }

    public final List getDeviceNames() {
        return deviceNames;
    }

    public final UUID getStatusCharUuid() {
        return statusCharUuid;
    }

    public final UUID getErrorCharUuid() {
        return errorCharUuid;
    }

    public final UUID getControlCharUuid() {
        return controlCharUuid;
    }

    public final UUID getRxCharUuid() {
        return rxCharUuid;
    }

    public final UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Returns the same list as getDeviceNames.
     */
    public final List<String> getDeviceNameKeywords() {
        return deviceNames;
    }

    // The characteristics by role, under every name the manager uses: commands are written to rx,
    // replies and pushes arrive on tx, file data arrives on control (which also takes the OTA data
    // writes), stream data on ack and battery events on status. Only the replies are required.
    public final UUID getCommandUuid() {
        return rxCharUuid;
    }

    public final UUID getResponseUuid() {
        return txCharUuid;
    }

    public final UUID getNotifyUuid() {
        return txCharUuid;
    }

    /**
     * Points at tx, not statusCharUuid; getBatteryUuid and getEventUuid are the getters that
     * return statusCharUuid.
     */
    public final UUID getStatusNotifyUuid() {
        return txCharUuid;
    }

    public final UUID getFileUuid() {
        return controlCharUuid;
    }

    public final UUID getFileUploadUuid() {
        return controlCharUuid;
    }

    public final UUID getPrimaryNotifyUuid() {
        return controlCharUuid;
    }

    /**
     * Returns controlCharUuid, not ackCharUuid; the characteristic named ack is reached through
     * getAckCharUuid, getDataUuid or getStreamUuid.
     */
    public final UUID getAckUuid() {
        return controlCharUuid;
    }

    public final UUID getConfigUuid() {
        return controlCharUuid;
    }

    public final UUID getWriteUuid() {
        return controlCharUuid;
    }

    public final UUID getDataUuid() {
        return ackCharUuid;
    }

    public final UUID getStreamUuid() {
        return ackCharUuid;
    }

    public final UUID getBatteryUuid() {
        return statusCharUuid;
    }

    public final UUID getEventUuid() {
        return statusCharUuid;
    }

    public final UUID getCccdUuid() {
        return descriptorUuid;
    }

    /**
     * Builds a new one-element list on each call that holds tx alone, so control, ack and status
     * are not in it.
     */
    public final List<UUID> getNotifyUuids() {
        return CollectionsKt.listOf(txCharUuid);
    }
}
