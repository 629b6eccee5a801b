/*
 * Checks that JiguangPrivacyGuard.applyAuth, called with true, grants collection authorisation in
 * JCollectionAuth. It also leaves wake-up, dynamic loading, app-terminate and every
 * device-identifier flag of JPushInterface.collectControl off, and turns off the optional push
 * features. Robolectric supplies the application Context the guard needs.
 */
package app.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushCollectControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JiguangPrivacyGuardTest {
    @Test
    public void applyAuthGrantsPushAndTurnsOffOptionalCollection() {
        JiguangPrivacyGuard.INSTANCE.applyAuth(RuntimeEnvironment.getApplication(), true);
        assertTrue(JCollectionAuth.auth);
        assertFalse(JCollectionAuth.autoWakeup || JCollectionAuth.dynamicLoad || JCollectionAuth.appTerminate);
        JPushCollectControl control = JPushInterface.collectControl;
        assertFalse(control.imei || control.mac || control.ssid || control.bssid || control.cell || control.imsi || control.wifi);
        // List equality compares element by element, so the disabled-data list must hold exactly
        // these three codes in this order, with no duplicates or extras.
        assertEquals(Arrays.asList(1001, 1013, 1000), control.getDisableDatas());
        assertFalse(JPushInterface.smartPushEnabled || JPushInterface.linkMergeEnabled
                || JPushInterface.geofenceEnabled || JPushInterface.dataInsightsEnabled);
    }
}
