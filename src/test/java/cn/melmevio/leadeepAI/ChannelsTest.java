/*
 * Drives the app's platform channels through the Driver script host. Each script line is a call,
 * push or wait command, and the Driver prints reply and event lines; run filters these and returns
 * them in order. Tests compare those lines, then check the static fields that the channel handlers
 * write on JPushInterface, CrashReport, FieldManager, InstallQuery and the launcher provider
 * below. Static state such as the device brand, the registration channel and CrashManager's
 * initialised flag carries across calls, so tests set it before running scripts.
 */
package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.badge.JPushRegistrationBridge;
import app.install.InstallQuery;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.config.FieldManager;

import io.flutter.host.Driver;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The PrintStream autoflushes, so every line the Driver prints is in output by the time
     * driver.run returns.
     */
    public final Driver driver = new Driver(new PrintStream(output, true));

    /** Runs the script lines and returns the reply and event lines they printed, logs left out. */
    public List<String> run(String... lines) {
        // Resetting first limits the result to lines printed by this batch of commands.
        output.reset();
        for (String line : lines) {
            driver.run(line);
        }
        List<String> printed = new ArrayList<>();
        for (String line : output.toString().split("\n")) {
            // Only replies and events on channels whose names start with "cn." are kept; log lines
            // and other Driver output are dropped.
            if (line.startsWith("reply") || line.startsWith("event cn.")) {
                printed.add(line);
            }
        }
        return printed;
    }

    @Test
    public void badgeChannelSetsTheBadgeThroughJPushOnThisDevice() {
        // On the default brand, setBadge goes through JPushInterface, while the Huawei/Honor-only
        // method replies false.
        assertEquals(Arrays.asList("reply setBadge: success true", "reply setHuaweiOrHonorBadge: success false"),
                run("call cn.melmevio.leadeepai/app_badge setBadge {\"badge\":5}",
                        "call cn.melmevio.leadeepai/app_badge setHuaweiOrHonorBadge {\"badge\":5}"));
        assertEquals(5, JPushInterface.badgeNumber);
    }

    @Test
    public void huaweiBadgeGoesToTheLauncherProvider() {
        // With the brand set to HUAWEI, setBadge is routed to the launcher's content provider
        // instead of JPush, which is why badgeNumber stays 0.
        ShadowBuild.setBrand("HUAWEI");
        // Registers LauncherBadgeProvider under the launcher's authority so the badge call reaches
        // it.
        Robolectric.setupContentProvider(LauncherBadgeProvider.class, "com.huawei.android.launcher.settings");
        JPushInterface.badgeNumber = 0;
        assertEquals(Arrays.asList("reply setBadge: success true"),
                run("call cn.melmevio.leadeepai/app_badge setBadge {\"badge\":4}"));
        assertEquals(4, LauncherBadgeProvider.extras.getInt("badgenumber"));
        // The call's extras carry the count under badgenumber and the launcher activity's class
        // name under class.
        assertEquals("cn.melmevio.leadeepAI.MainActivity", LauncherBadgeProvider.extras.getString("class"));
        assertEquals(0, JPushInterface.badgeNumber);
    }

    @Test
    public void analyticsChannelRunsUmengBehindTheGaidBlock() {
        // Once initialize has run with the umeng provider and a non-blank key, every later
        // analytics call replies true.
        assertEquals(Arrays.asList("reply initialize: success true", "reply trackEvent: success true",
                        "reply onProfileSignIn: success true", "reply onProfileSignOff: success true",
                        "reply setPageCollectionModeAuto: success true"),
                run("call cn.leadeepai.analytics initialize {\"provider\":\"umeng\",\"androidAppKey\":\"key\",\"channel\":\"test\"}",
                        "call cn.leadeepai.analytics trackEvent {\"eventName\":\"record\",\"properties\":{\"n\":1}}",
                        "call cn.leadeepai.analytics onProfileSignIn {\"userId\":\"u1\"}",
                        "call cn.leadeepai.analytics onProfileSignOff",
                        "call cn.leadeepai.analytics setPageCollectionModeAuto"));
        // Initialisation also disallows the header_tracking_idfa field in FieldManager.
        assertFalse(FieldManager.allow("header_tracking_idfa"));
    }

    @Test
    public void analyticsInitializeRefusesWhatItCannotStart() {
        // A blank key and an unknown provider reply false, while the external provider replies
        // with an ANALYTICS_ERROR code and message instead.
        assertEquals(Arrays.asList("reply initialize: success false",
                        "reply initialize: error ANALYTICS_ERROR External analytics is not bundled in domestic builds",
                        "reply initialize: success false"),
                run("call cn.leadeepai.analytics initialize {\"provider\":\"umeng\",\"androidAppKey\":\" \"}",
                        "call cn.leadeepai.analytics initialize {\"provider\":\"external\"}",
                        "call cn.leadeepai.analytics initialize {\"provider\":\"other\"}"));
    }

    @Test
    public void pushesReachDartAndFlutterReadyReplaysNothingAcknowledged() {
        // With the channel attached, register, received and opened are forwarded at once, in that
        // order. Received turns notificationExtras into a JSON string and has null content, while
        // opened carries content and null extras. Because each event was acknowledged,
        // flutterReady then sends nothing.
        assertEquals(Arrays.asList(
                        "event cn.melmevio.leadeepai/jpush_registration onRegister {\"registrationId\":\"1a0018970a\"}",
                        "event cn.melmevio.leadeepai/jpush_registration onNotificationReceived {\"msgId\":\"7\",\"extras\":\"{\\\"page\\\":\\\"home\\\"}\",\"title\":\"Hi\",\"content\":null}",
                        "event cn.melmevio.leadeepai/jpush_registration onNotificationOpened {\"msgId\":\"7\",\"extras\":null,\"title\":\"Hi\",\"content\":\"Body\"}",
                        "reply flutterReady: success null"),
                run("push register 1a0018970a",
                        "push received {\"msgId\":\"7\",\"notificationTitle\":\"Hi\",\"notificationExtras\":{\"page\":\"home\"}}",
                        "push opened {\"msgId\":\"7\",\"notificationTitle\":\"Hi\",\"notificationContent\":\"Body\"}",
                        "call cn.melmevio.leadeepai/jpush_registration flutterReady"));
    }

    @Test
    public void pushesStayCachedUntilDartAcknowledgesThem() {
        // Before the engine attaches there is no channel: the id and the opened notification are
        // kept, a received one is dropped.
        JPushRegistrationBridge.channel = null;
        // While the channel is null, no event or reply lines are printed.
        assertEquals(0, run("push register id-1", "push opened {\"msgId\":\"8\"}", "push received {\"msgId\":\"9\"}").size());
        List<String> sent = new ArrayList<>();
        boolean[] dartReady = {false};
        // This messenger plays the Dart side: it records each method sent and answers
        // notImplemented or success depending on dartReady.
        JPushRegistrationBridge.channel = new MethodChannel(new BinaryMessenger() {
            @Override
            public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            }

            @Override
            public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
                sent.add(method);
                if (dartReady[0]) {
                    callback.success(null);
                } else {
                    callback.notImplemented();
                }
            }
        }, "cn.melmevio.leadeepai/jpush_registration");
        // Dart without its handler answers notImplemented, so the next flutterReady sends again.
        run("call cn.melmevio.leadeepai/jpush_registration flutterReady");
        // Dart now acknowledges. The next flutterReady resends the cached pair and clears it, so
        // the one after that sends nothing.
        dartReady[0] = true;
        run("call cn.melmevio.leadeepai/jpush_registration flutterReady",
                "call cn.melmevio.leadeepai/jpush_registration flutterReady");
        // The received push was dropped, so only the cached register and opened pair appear, sent
        // once per flutterReady that was not yet acknowledged.
        assertEquals(Arrays.asList("onRegister", "onNotificationOpened", "onRegister", "onNotificationOpened"), sent);
    }

    @Test
    public void crashChannelReportsToTheCrashSdk() {
        // A fresh process: nothing initialized, so the first call initializes on its own.
        CrashManager.setInitialized(false);
        CrashManager.setProvider("");
        // setUserId accepts a plain string argument but fails on a map. A log call without message
        // fails too. As a result, userId ends as u2 from setUserInfo.
        assertEquals(Arrays.asList("reply setUserId: success true", "reply initializeBugly: success true",
                        "reply setUserInfo: success true", "reply log: success true",
                        "reply log: error INVALID_ARGUMENTS 缺少 message 参数", "reply postException: success true",
                        "reply setUserId: error INVALID_ARGUMENTS 缺少 userId 参数", "reply testCrash: success true"),
                run("call cn.melmevio.leadeepai/bugly setUserId \"u1\"",
                        "call cn.melmevio.leadeepai/bugly initializeBugly",
                        "call cn.melmevio.leadeepai/bugly setUserInfo {\"userId\":\"u2\",\"phone\":\"123\",\"nickname\":\"Ann\"}",
                        "call cn.melmevio.leadeepai/bugly log {\"message\":\"hello\"}",
                        "call cn.melmevio.leadeepai/bugly log {}",
                        "call cn.melmevio.leadeepai/bugly postException {\"name\":\"E\",\"reason\":\"r\",\"callStack\":[\"a\",\"b\"]}",
                        "call cn.melmevio.leadeepai/bugly setUserId {\"userId\":\"u3\"}",
                        "call cn.melmevio.leadeepai/bugly testCrash"));
        assertEquals("u2", CrashReport.userId);
        assertEquals("123", CrashReport.userData.get("phone"));
        assertEquals("Ann", CrashReport.userData.get("nickname"));
        // postException joins name and reason with ": " and adds each callStack entry on its own
        // line, so E, r and [a, b] give "E: r\na\nb".
        assertEquals("E: r\na\nb", CrashReport.reportedExceptions.get(CrashReport.reportedExceptions.size() - 1).getMessage());
        // testCrash replies success at once; its RuntimeException surfaces only when the Driver
        // waits, here 3000 ms.
        assertEquals("Bugly test crash", assertThrows(RuntimeException.class, () -> driver.run("wait 3000")).getMessage());
    }

    @Test
    public void installQueryAnswersTheQueryHeldForTheAppKey() {
        // Queries are looked up by exact appkey, and an unknown key gets an empty string rather
        // than null.
        InstallQuery.installQueries.put("app-key", "inviter=42");
        assertEquals(Arrays.asList("reply getInstallQuery: success \"inviter=42\"", "reply getInstallQuery: success \"\""),
                run("call dankex_flutter_plugin getInstallQuery {\"appkey\":\"app-key\"}",
                        "call dankex_flutter_plugin getInstallQuery {\"appkey\":\"other\"}"));
    }

    /** The Huawei launcher's badge provider: keeps the extras of the last call. */
    public static final class LauncherBadgeProvider extends ContentProvider {
        /**
         * Static because the framework creates the provider instance, so this is how the test
         * reads the extras of the last call afterwards.
         */
        public static Bundle extras;

        @Override
        public Bundle call(String method, String arg, Bundle callExtras) {
            extras = callExtras;
            // Returns an empty Bundle; the remaining ContentProvider members are required
            // overrides and do nothing.
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
