/*
 * Feeds two WeChat responses through the Driver, a pay result with code -2 and text "cancelled"
 * and an auth result with code 0, then checks the printed trace. The expected text is one unbroken
 * block. So the pay entry activity must log its result over the logs channel and finish before the
 * auth entry activity starts, and the auth activity must finish without printing anything in
 * between.
 */
package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertTrue;

import io.flutter.host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbackTest {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    @Test
    public void weChatResponsesReachTheirHandlersAndCloseTheEntryActivities() {
        driver.run("wechat pay -2 cancelled");
        driver.run("wechat auth 0");
        assertTrue(output.toString(), output.toString().contains("start WXPayEntryActivity\n"
                + "event com.leadeepai/logs logInfo {\"tag\":\"PayResultHandler\",\"subTag\":\"\",\"message\":\"WeChat pay result: errCode=-2, errStr=cancelled\"}\n"
                + "finish WXPayEntryActivity\nstart WXEntryActivity\nfinish WXEntryActivity\n"));
    }
}
