/*
 * Calls the cn.melmevio.leadeepai/bluetooth method channel through the Driver and compares only
 * the reply lines, in order. Some replies report phone state with no recorder connected. Others
 * are the INVALID_PARAM errors returned when a required argument is missing or a value is not one
 * of those allowed.
 */
package cn.melmevio.leadeepAI.bluetooth;

import static org.junit.Assert.assertEquals;

import io.flutter.host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMethodHandlerTest {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    @Test
    public void phoneStateAnswersThroughTheChannel() {
        driver.run("call cn.melmevio.leadeepai/bluetooth isBluetoothEnabled");
        driver.run("call cn.melmevio.leadeepai/bluetooth getConnectionStatus");
        // With no device bound, Bluetooth reports as enabled and the connection status is the
        // string "notBound".
        assertEquals(List.of("reply isBluetoothEnabled: success true", "reply getConnectionStatus: success \"notBound\""), replies());
    }

    @Test
    public void missingOrWrongArgumentsAreInvalidParams() {
        // Each call is missing its key argument, or sends a reason other than unbind or logout.
        // The handler answers with an error rather than starting any Bluetooth work.
        driver.run("call cn.melmevio.leadeepai/bluetooth connect {}");
        driver.run("call cn.melmevio.leadeepai/bluetooth cancelCommand {}");
        driver.run("call cn.melmevio.leadeepai/bluetooth sendCommand {\"timeoutMs\": 100}");
        driver.run("call cn.melmevio.leadeepai/bluetooth beginBluetoothLifecycle {\"reason\": \"later\"}");
        assertEquals(List.of("reply connect: error INVALID_PARAM Missing deviceId",
                "reply cancelCommand: error INVALID_PARAM Missing correlationId",
                "reply sendCommand: error INVALID_PARAM Missing command",
                "reply beginBluetoothLifecycle: error INVALID_PARAM reason must be unbind or logout"), replies());
    }

    /**
     * Drops event, start and log lines so the assertions see only the channel replies, in the
     * order they were printed.
     */
    private List<String> replies() {
        return Arrays.stream(output.toString().split("\n")).filter(l -> l.startsWith("reply ")).collect(Collectors.toList());
    }
}
