/*
 * Drives BluetoothUploadService by handing action intents straight to onStartCommand and reading
 * the notification it posts with id 1001. The start action shows the file at 0%, the update action
 * shows the new progress, and the stop action makes the service stop itself. The service is
 * created through a Robolectric ServiceController so its lifecycle and system services exist
 * before the first intent.
 */
package cn.melmevio.leadeepAI.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUploadServiceTest {

    @Test
    public void startUpdateAndStopActionsDriveTheNotification() {
        ServiceController<BluetoothUploadService> controller = Robolectric.buildService(BluetoothUploadService.class).create();
        BluetoothUploadService service = controller.get();
        NotificationManager manager = service.getSystemService(NotificationManager.class);

        // Each call passes a rising start id (1, 2, 3) as a real start would. The file name
        // travels in the file_name extra.
        service.onStartCommand(new Intent("cn.melmevio.leadeepAI.START_UPLOAD").putExtra("file_name", "a.asr"), 0, 1);
        assertEquals("a.asr (0%)", text(manager));
        // Progress is a fraction: 0.42 is shown as 42%, following the file name in parentheses.
        service.onStartCommand(new Intent("cn.melmevio.leadeepAI.UPDATE_PROGRESS").putExtra("file_name", "a.asr")
                .putExtra("progress", 0.42), 0, 2);
        assertEquals("a.asr (42%)", text(manager));
        // The stop intent carries no extras; it only has to end the service.
        service.onStartCommand(new Intent("cn.melmevio.leadeepAI.STOP_UPLOAD"), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static String text(NotificationManager manager) {
        // Reads the text line of notification 1001, the id the service posts and updates for every
        // action. String.valueOf turns a missing text into "null" rather than throwing.
        Notification notification = shadowOf(manager).getNotification(1001);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
