package standin.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Bluetooth recorder as a GATT peripheral, on Robolectric's Bluetooth shadows:
 * the phone's adapter is on with the app's permissions granted (location is on by default), the
 * recorder advertises its name and serial number, offers the service and characteristics of
 * app.bluetooth.Uuids, and answers each frame the app writes with the frames Recorder gives, as
 * notifications on the main looper.
 */
public final class RecorderPeripheral {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MANUFACTURER_ID = 20068;
    public static final long ADVERTISING_MS = 100;

    public final Recorder recorder = new Recorder();
    public final Handler main = new Handler(Looper.getMainLooper());
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final ScanResult advertising;
    public final Runnable advertise = this::advertise;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;

    public RecorderPeripheral() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(Recorder.NAME);
        shadowDevice.setGattConnectionInterceptor(this::connected);
        advertising = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -52, 0L);
        main.postDelayed(advertise, ADVERTISING_MS);
    }

    /** Each running scan whose filters let it through sees the advertisement, some time after it starts. */
    public void advertise() {
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                List<ScanFilter> filters = scan.scanFilters();
                if (scan.scanCallback() != null && (filters == null || filters.isEmpty()
                        || filters.stream().anyMatch(f -> f.matches(advertising)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising);
                }
            }
        }
        main.postDelayed(advertise, ADVERTISING_MS);
    }

    /**
     * Flags, the complete local name, manufacturer data 20068 and the service UUID. The
     * manufacturer payload puts the serial number at bytes 8..23 and the device type after a 'Y'
     * at byte 24 of the ID-prefixed form that DiscoveredDevice's parser reads.
     */
    public static byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] name = Recorder.NAME.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.writeBytes(name);
        byte[] payload = ("\u0001\u0000\u0000\u0000\u0000\u0000" + Recorder.SN + "Y" + Recorder.DEV_TYPE).getBytes(StandardCharsets.US_ASCII);
        out.write(payload.length + 3);
        out.write(0xFF);
        out.write(MANUFACTURER_ID & 0xFF);
        out.write(MANUFACTURER_ID >> 8);
        out.writeBytes(payload);
        out.write(17);
        out.write(0x07);
        long low = SERVICE.getLeastSignificantBits();
        long high = SERVICE.getMostSignificantBits();
        for (int i = 0; i < 16; i++) {
            out.write((int) ((i < 8 ? low >> (8 * i) : high >> (8 * (i - 8))) & 0xFF));
        }
        return out.toByteArray();
    }

    /** The phone called connectGatt: offer the service, then report the link up. */
    public void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 2; i <= 7; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("6E40000" + i + "-B5A3-F393-E0A9-E50E24DCCA9E"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            service.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(newGatt, appCallback));
        main.post(newGatt::connect);
    }

    /** Sends the frames in order, each as a notification on its characteristic. */
    public void send(BluetoothGatt to, List<Recorder.Frame> frames) {
        if (to == null) {
            return;
        }
        for (Recorder.Frame frame : frames) {
            main.post(() -> {
                BluetoothGattCharacteristic characteristic = to.getService(SERVICE) == null ? null
                        : to.getService(SERVICE).getCharacteristic(frame.characteristic);
                if (to == gatt && app != null && characteristic != null && shadowOf(to).isConnected()) {
                    app.onCharacteristicChanged(to, characteristic, frame.value);
                }
            });
        }
    }

    /** Driver lines after "recorder": add NAME SECONDS FILE, log FILE, logfull. */
    public void run(String line) {
        String[] parts = line.trim().split("\\s+", 4);
        try {
            script(parts);
        } catch (IOException e) {
            throw new UncheckedIOException("recorder " + line, e);
        }
    }

    public void script(String[] parts) throws IOException {
        switch (parts[0]) {
            case "add":
                recorder.add(parts[1], Integer.parseInt(parts[2]), new File(parts[3]));
                break;
            case "log":
                synchronized (recorder) {
                    recorder.hardwareLog = Files.readAllBytes(new File(parts[1]).toPath());
                }
                send(gatt, recorder.logUpload());
                break;
            case "logfull":
                send(gatt, List.of(new Recorder.Frame(Recorder.RESPONSE, new byte[]{(byte) 0xF8, 0x04})));
                break;
            default:
                throw new IllegalArgumentException("unknown recorder line: " + String.join(" ", parts));
        }
    }

    /** Driver lines after "bluetooth": on and off switch the phone's Bluetooth, scanfail fails its scans. */
    public void phone(String line) {
        switch (line.trim()) {
            case "on":
            case "off":
                boolean on = line.trim().equals("on");
                shadowOf(adapter).setEnabled(on);
                if (!on && gatt != null && shadowOf(gatt).isConnected()) {
                    gatt.disconnect();
                }
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                break;
            case "scanfail":
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown bluetooth line: " + line);
        }
    }

    /** The recorder's end of one GATT connection: forwards to the app and answers its writes. */
    public final class Link extends BluetoothGattCallback {
        public final BluetoothGatt link;
        public final BluetoothGattCallback appCallback;

        public Link(BluetoothGatt link, BluetoothGattCallback appCallback) {
            this.link = link;
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt = link;
                app = appCallback;
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
            if (Recorder.RESPONSE.equals(descriptor.getCharacteristic().getUuid())) {
                send(link, List.of(new Recorder.Frame(Recorder.RESPONSE, recorder.statusPush())));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            appCallback.onCharacteristicWrite(g, characteristic, status);
            if (value == null) {
                return;
            }
            if (Recorder.COMMAND.equals(characteristic.getUuid())) {
                send(link, recorder.answer(value));
            } else {
                recorder.otaChunk(value);
            }
        }
    }
}
