/*
 * Checks both outputs of AppLog. Lines logged on any thread reach Dart on the logs channel as
 * logInfo, logWarning or logError calls. The activity lifecycle is written to a dated native log
 * file in the directory that getLogsDirectory returns.
 */
package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertTrue;

import app.badge.AppLog;

import io.flutter.host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    @Test
    public void logsReachDartAndTheLifecycleReachesTheNativeLog() throws Exception {
        driver.run("call com.leadeepai/logs getLogsDirectory");
        String out = output.toString();
        // A DOTALL regex extracts the quoted path from the reply, whatever other lines surround
        // it.
        File directory = new File(out.replaceFirst("(?s).*reply getLogsDirectory: success \"([^\"]*)\".*", "$1"));
        assertTrue(out, directory.isDirectory());

        // Network callbacks log from other threads; their lines reach Dart on the main thread.
        Thread thread = new Thread(() -> {
            AppLog.debug("T", "d");
            AppLog.info("T", "i");
            AppLog.warn("T", "w");
            AppLog.errorWithThrowable("T", "e", new IllegalStateException("cause"));
        });
        thread.start();
        thread.join();
        // The wait lets the main looper deliver the calls the worker thread posted.
        driver.run("wait 20");
        out = output.toString();
        // debug is sent as logInfo with subTag Debug, while errorWithThrowable appends the
        // throwable's message after a newline.
        assertTrue(out, out.contains("logInfo {\"tag\":\"T\",\"subTag\":\"Debug\",\"message\":\"d\"}\n"));
        assertTrue(out, out.contains("logInfo {\"tag\":\"T\",\"subTag\":\"\",\"message\":\"i\"}\n"));
        assertTrue(out, out.contains("logWarning {\"tag\":\"T\",\"subTag\":\"\",\"message\":\"w\"}\n"));
        assertTrue(out, out.contains("logError {\"tag\":\"T\",\"subTag\":\"\",\"message\":\"e\\ncause\"}\n"));

        // pause then stop drives the activity through onStop, so that line is written before the
        // file is read.
        driver.controller.pause().stop();
        String log = new String(Files.readAllBytes(new File(directory,
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "_native.log").toPath()));
        // onCreate, onResume and onStop must appear in that order, with onStop as the last line of
        // the file.
        assertTrue(log, log.matches("(?s).*\\[NativeLifecycle] onCreate\n.*\\[NativeLifecycle] onResume\n.*\\[NativeLifecycle] onStop\n"));
    }
}
