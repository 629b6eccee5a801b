package io.flutter.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts MainActivity under the driver on the script that -Dscript names (README). Surefire's
 * default patterns leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverRun {
    @Test
    public void runScript() throws Exception {
        new Driver(System.out).runScript(Files.readAllLines(Paths.get(System.getProperty("script"))));
    }
}
