/*
 * Tests BluetoothManager2 rules that need no channel: the cached device-info map, the check for
 * second-generation device types, and the name given to a new recording file. The manager is built
 * directly on the Robolectric application, and device status values are set on its deviceStatus
 * before saveDeviceInfoCache is called and the cache is read back.
 */
package cn.melmevio.leadeepAI.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerRulesTest {
    public final BluetoothManager2 manager = new BluetoothManager2(RuntimeEnvironment.getApplication());

    @Test
    public void cachedDeviceInfoKeepsTheFileCountAndFormatsTheStorage() {
        // The expected string treats these values as kilobytes: 32 * 1024 * 1024 KB is 32.00GB and
        // 1024 * 1024 KB is 1.00GB, both with two decimals.
        manager.deviceStatus.setTotalStorage(32 * 1024 * 1024);
        manager.deviceStatus.setUsedStorage(1024 * 1024);
        manager.deviceStatus.setFileCount(3);
        manager.deviceStatus.setBatteryStatus(99);
        manager.saveDeviceInfoCache();

        Map info = manager.getDeviceStorageInfo();

        assertEquals(3, info.get("fileCount"));
        assertEquals("used:1.00GB,total:32.00GB", info.get("storageSpace"));
    }

    @Test
    public void onlyArp501NamesAreSecondGeneration() {
        // Surrounding whitespace and letter case are ignored. Only the ARP501 prefix qualifies, so
        // an ARP301 name and a blank string are both rejected.
        assertTrue(manager.isSecondGenDevType(" arp501000001 "));
        assertFalse(manager.isSecondGenDevType("ARP301000001"));
        assertFalse(manager.isSecondGenDevType(" "));
    }

    @Test
    public void recordingFilesAreNamedByTheirStartTime() {
        // Fourteen digits and the .asr extension, for example 20240101120000.asr; the name is
        // printed if it fails to match.
        assertTrue(manager.newRecordingFileName(), manager.newRecordingFileName().matches("\\d{14}\\.asr"));
    }
}
