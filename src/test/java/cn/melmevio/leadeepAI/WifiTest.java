/*
 * Drives the com.example.wifi/connect method channel and the WifiHandler transfer state through
 * the Driver, which runs text commands and prints each channel reply, event and started activity
 * to the shared output buffer. Tests pass by finding expected lines in that buffer. "wifi
 * available" and "wifi unavailable" settle a pending connect request. Two tests change shared
 * state outside the driver: one forces Build.VERSION.SDK_INT down to exercise the pre-Android-10
 * path, and the other calls the static WifiHandler.transferState directly.
 */
package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.badge.WifiHandler;

import io.flutter.host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    /**
     * The trailing space lets a method name, and optionally a JSON argument, be appended straight
     * after the channel name.
     */
    private static final String CHANNEL = "call com.example.wifi/connect ";
    /**
     * A complete connect request that carries both required arguments, reused by every test that
     * needs a connect call to succeed or to be pending.
     */
    private static final String CONNECT = CHANNEL + "connectToWifi {\"ssid\":\"REC-1\",\"password\":\"12345678\"}";

    /**
     * Checks only that each expected line appears somewhere in the output, not their order. The
     * whole output is put into the failure message so a mismatch shows what was printed.
     */
    private void assertOutput(String... expected) {
        String out = output.toString();
        for (String line : expected) {
            assertTrue(line + " in\n" + out, out.contains(line));
        }
    }

    @Test
    public void everyWifiMethodAnswers() {
        // Each CONNECT stays pending until the next wifi line settles it: "available" produces the
        // success true reply and "unavailable" produces the success false reply.
        driver.run(CONNECT);
        driver.run("wifi available");
        driver.run(CONNECT);
        driver.run("wifi unavailable");
        driver.run(CHANNEL + "isWifiEnabled");
        driver.run(CHANNEL + "checkPermissions");
        // The grant comes after checkPermissions and before requestPermissions, so the check
        // answers false while the request answers true.
        shadowOf(driver.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        driver.run(CHANNEL + "requestPermissions");
        driver.run(CHANNEL + "openWifiSettings");
        driver.run(CHANNEL + "isInWifiTransferMode");
        driver.run(CHANNEL + "getWifiTransferState");
        driver.run(CHANNEL + "disconnectWifi");
        assertOutput("reply connectToWifi: success true", "reply connectToWifi: success false",
                "reply isWifiEnabled: success true", "reply checkPermissions: success false",
                "start android.content.pm.action.REQUEST_PERMISSIONS", "reply requestPermissions: success true", "reply openWifiSettings: success true",
                "start android.settings.WIFI_SETTINGS", "reply isInWifiTransferMode: success false",
                "reply getWifiTransferState: success {\"enabled\":false,",
                "reply disconnectWifi: success true");
        // The transfer-mode event is checked apart from the reply list. Only its prefix is
        // compared because the JSON after "enabled":false can hold more fields.
        assertTrue(output.toString(), output.toString().contains("event com.example.wifi/connect wifiTransferModeChanged {\"enabled\":false,"));
    }

    @Test
    public void belowAndroid10DisconnectRemovesTheAddedNetworkAndEnablesTheOthers() {
        // A network added before the upload connect. Afterwards it must be the only configured
        // network left, and it must be enabled again.
        WifiManager wifiManager = driver.activity.getApplicationContext().getSystemService(WifiManager.class);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int homeId = wifiManager.addNetwork(home);
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to P makes the handler take its WifiConfiguration-based connect and
        // disconnect path. The finally block restores the real value so later tests see the
        // platform level again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            driver.run(CONNECT);
            // Gives queued work 2500 ms of driver time between the connect and the disconnect.
            driver.run("wait 2500");
            driver.run(CHANNEL + "disconnectWifi");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertOutput("reply connectToWifi: success true", "reply disconnectWifi: success true");
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        // One entry left means the disconnect removed the network that connectToWifi added for
        // REC-1, while the Home network survives.
        assertEquals(1, configured.size());
        assertEquals("\"Home\"", configured.get(0).SSID);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(homeId));
    }

    @Test
    public void connectNeedsBothArgumentsAndOneRequestAtATime() {
        // Without a password the request fails at once with INVALID_ARGUMENTS, before any
        // connection attempt starts.
        driver.run(CHANNEL + "connectToWifi {\"ssid\":\"REC-1\"}");
        // The two CONNECT calls overlap. The handler keeps one request at a time, so one is
        // answered false, and after "wifi available" the other is answered true.
        driver.run(CONNECT);
        driver.run(CONNECT);
        driver.run("wifi available");
        assertOutput("reply connectToWifi: error INVALID_ARGUMENTS ssid和password不能为空",
                "reply connectToWifi: success false", "reply connectToWifi: success true");
    }

    @Test
    public void transferModeFollowsTheNewestSession() {
        // Sessions 4 and 3 come after session 5, yet the expected state still shows session 5 and
        // a.mp3. Updates from older session ids, including the one that tries to disable transfer
        // mode, therefore do not replace the state.
        WifiHandler.transferState.updateState(true, "upload", 5L, "a.mp3");
        WifiHandler.transferState.updateState(true, "upload", 4L, "b.mp3");
        WifiHandler.transferState.updateState(false, "upload", 3L, null);
        driver.run(CHANNEL + "getWifiTransferState");
        // An update with a null session id is not held back by the session comparison, so this one
        // does turn transfer mode off.
        WifiHandler.transferState.updateState(false, "done", null, null);
        driver.run(CHANNEL + "isInWifiTransferMode");
        assertOutput("reply getWifiTransferState: success {\"enabled\":true,", "\"sessionId\":5,\"activeFileName\":\"a.mp3\",\"reason\":\"upload\"}",
                "reply isInWifiTransferMode: success false");
    }
}
