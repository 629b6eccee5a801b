/*
 * Keeps an upload alive as a foreground service with a progress notification, controlled by
 * intents with START_UPLOAD, UPDATE_PROGRESS and STOP_UPLOAD actions. onCreate gets the
 * notification manager, creates the channel, enters the foreground with notification id 1001, then
 * sets running and takes a partial wake lock. Later commands rebuild the notification from one
 * cached builder and post it under the same id, replacing it in place. onDestroy releases the wake
 * lock and clears running, which other code reads through isRunning.
 */
package cn.melmevio.leadeepAI.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

import cn.melmevio.leadeepAI.R;

import app.badge.AppLog;
import app.badge.LocaleHelper;

import androidx.core.app.NotificationCompat;

/**
 * 前台服务 - 显示上传进度通知
 */
public final class BluetoothUploadService extends Service {
   /**
    * Null until onCreate assigns it; the channel and update paths check it before use.
    */
   public NotificationManager notificationManager;
   /**
    * Created lazily in acquireWakeLock and not reference counted, so one release frees it however
    * many acquire calls preceded.
    */
   public PowerManager.WakeLock wakeLock;
   public static final Companion Companion;
   /**
    * Built once with the fixed title, icon and silence settings; each update changes only the text
    * and progress.
    */
   public NotificationCompat.Builder notificationBuilder;
   /**
    * Replaced in onCreate with the localized default name, then by each START_UPLOAD intent.
    */
   public String currentFileName = "";
   /**
    * Volatile because isRunning may be read from threads other than the service's main thread.
    */
   public static volatile boolean running;

   @Override
   public IBinder onBind( Intent intent) {
      // Returning null makes the service start-only; clients cannot bind to it.
      return null;
   }

   /**
    * Uses id 1001, the same id as updateNotification, so progress updates replace this
    * notification. On API 33+ it is typed FOREGROUND_SERVICE_TYPE_DATA_SYNC. Returns false on
    * failure so onCreate can stop the service.
    */
   public final boolean startForegroundNotification() {
      // Called from onCreate, so the first notification shows the default file name at 0%.
      Notification notification = this.buildNotification(this.currentFileName,  0.0);

      try {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.startForeground(1001,  notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
         } else {
            this.startForeground(1001,  notification);
         }

         AppLog.debug("BluetoothUploadService", "✅ 前台服务已启动，通知ID: 1001");
         return true;
      } catch (final Exception error) {
         AppLog.error("BluetoothUploadService", "❌ 启动前台服务失败: " + error.getMessage());
         error.printStackTrace();
         return false;
      }
   }

   static {
      Companion = new Companion(null);
   }

   public static final class Companion {
      public Companion(  DefaultConstructorMarker constructorMarker) {
         this();
      }

      public final boolean isRunning() {
         return BluetoothUploadService.isRunning();
      }

      public Companion() {
      }
   }

   public static final boolean isRunning() {
      return running;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      AppLog.debug("BluetoothUploadService", "🚀 前台服务创建");
      Object systemService = this.getSystemService(NOTIFICATION_SERVICE);
      systemService.getClass();
      this.notificationManager = (NotificationManager)systemService;
      // The channel must exist before startForeground, because the notification is posted to this
      // channel id.
      this.createNotificationChannel();
      this.currentFileName = LocaleHelper.INSTANCE.getLocalizedString(this, R.string.upload_default_file_name);
      // On failure the service stops itself, running stays false and no wake lock is taken.
      if (!this.startForegroundNotification()) {
         this.stopSelf();
      } else {
         running = true;
         this.acquireWakeLock();
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String receivedAction = intent != null ? intent.getAction() : null;
      AppLog.debug("BluetoothUploadService", "📨 收到命令: " + receivedAction);
      String action;
      if (intent != null && (action = intent.getAction()) != null) {
         // The hash only picks a case; equals confirms the exact action, so a colliding string is
         // ignored.
         switch (action.hashCode()) {
            case 1522352950:
               if (action.equals("cn.melmevio.leadeepAI.UPDATE_PROGRESS")) {
                  String progressFileName = intent.getStringExtra("file_name");
                  // progress is a fraction; buildNotification multiplies by 100, so 0.456 shows as
                  // 45%.
                  double progress = intent.getDoubleExtra("progress", 0.0);
                  // An update without a file name is dropped, and UPDATE_PROGRESS never changes
                  // currentFileName.
                  if (progressFileName != null) {
                     this.updateNotification(progressFileName, progress);
                  }
               }
               break;
            case 180335793:
               if (action.equals("cn.melmevio.leadeepAI.STOP_UPLOAD")) {
                  AppLog.debug("BluetoothUploadService", "⏹️ 停止前台服务");
                  this.stopUpload();
               }
               break;
            case -1127455957:
               if (action.equals("cn.melmevio.leadeepAI.START_UPLOAD")) {
                  String fileName = intent.getStringExtra("file_name");
                  // A START_UPLOAD without a file name falls back to the localized default name.
                  if (fileName == null) {
                     fileName = LocaleHelper.INSTANCE.getLocalizedString(this, R.string.upload_default_file_name);
                  }

                  this.currentFileName = fileName;
                  this.updateNotification(fileName,  0.0);
                  AppLog.debug("BluetoothUploadService", "✅ 前台服务启动: " + this.currentFileName);
               }
               break;
            default:
               break;
         }
      }

      // START_STICKY lets the system recreate the service after a kill and call this with a null
      // intent, which the null checks above turn into a no-op.
      return START_STICKY;
   }

   public final void createNotificationChannel() {
      // Notification channels exist only from API 26; on older versions priority and sound come
      // from the builder instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         String channelId = "bluetooth_upload_channel";
         LocaleHelper localeHelper = LocaleHelper.INSTANCE;
         // IMPORTANCE_LOW, so the notification makes no sound.
         NotificationChannel channel = new NotificationChannel(channelId,  localeHelper.getLocalizedString(this, R.string.upload_channel_name), NotificationManager.IMPORTANCE_LOW);
         channel.setDescription(localeHelper.getLocalizedString(this, R.string.upload_channel_description));
         channel.setShowBadge(false);
         channel.setSound(null, null);
         channel.enableVibration(false);
         channel.enableLights(false);
         channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
         NotificationManager manager = this.notificationManager;
         // Skipped when the manager is null, in which case only the log line below runs.
         if (manager != null) {
            manager.createNotificationChannel(channel);
         }

         AppLog.debug("BluetoothUploadService", "✅ 通知渠道已创建: bluetooth_upload_channel");
      }

   }

   public final Notification buildNotification(String fileName, double progress) {
      if (this.notificationBuilder == null) {
         this.notificationBuilder =
         (new NotificationCompat.Builder(
            this, "bluetooth_upload_channel"))
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(LocaleHelper.INSTANCE.getLocalizedString(this, R.string.upload_notification_title))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSound(null)
            .setVibrate(null)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
      }

      // The cast truncates toward zero, so 0.999 becomes 99 rather than 100.
      int percentage = (int)(progress * 100);
      NotificationCompat.Builder notificationBuilder = this.notificationBuilder;
      if (notificationBuilder != null) {
         notificationBuilder.setContentText(fileName + " (" + percentage + "%)");
         // A determinate bar out of 100, matching the percentage in the text.
         notificationBuilder.setProgress(100,  percentage, false);
      }

      notificationBuilder = this.notificationBuilder;
      // The builder is non-null here, because it was created above when missing.
      notificationBuilder.getClass();
      Notification notification = notificationBuilder.build();
      notification.getClass();
      return notification;
   }

   public final void updateNotification(String fileName, double progress) {
      try {
         Notification notification = this.buildNotification(fileName,  progress);
         NotificationManager manager = this.notificationManager;
         if (manager != null) {
            // Posting with the same id as startForeground replaces the foreground notification
            // instead of adding a second one.
            manager.notify(1001,  notification);
         }
      } catch (final Exception error) {
         AppLog.error("BluetoothUploadService", "❌ 更新通知失败: " + error.getMessage());
      }

   }

   /**
    * STOP_FOREGROUND_REMOVE removes the notification. Running stays true until onDestroy runs.
    */
   public final void stopUpload() {
      try {
         // Both calls sit in one try, so an exception from stopForeground also skips stopSelf and
         // is only logged.
         this.stopForeground(STOP_FOREGROUND_REMOVE);
         this.stopSelf();
         AppLog.debug("BluetoothUploadService", "✅ 前台服务已停止");
      } catch (final Exception error) {
         AppLog.error("BluetoothUploadService", "❌ 停止前台服务失败: " + error.getMessage());
      }

   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      AppLog.debug("BluetoothUploadService", "💥 前台服务销毁");
      // Released before running is cleared, so the lock does not outlive the service.
      this.releaseWakeLock();
      running = false;
   }

   public final void acquireWakeLock() {
      try {
         Object systemService = this.getSystemService(POWER_SERVICE);
         systemService.getClass();
         PowerManager powerManager = (PowerManager)systemService;
         if (this.wakeLock == null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; ON_AFTER_RELEASE
            // affects only the screen timeout once the lock is released.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,  "LeadeepAI:BluetoothUploadService");
            wakeLock.setReferenceCounted(false);
            this.wakeLock = wakeLock;
         }

         PowerManager.WakeLock lock = this.wakeLock;
         // A held lock is left alone, so repeated calls do not restart its timeout.
         if (lock != null && !lock.isHeld()) {
            PowerManager.WakeLock held = this.wakeLock;
            if (held != null) {
               // 最长持有 1 小时
               held.acquire(3600000L);
            }

            AppLog.debug("BluetoothUploadService", "🔋 WakeLock已获取");
         }
      } catch (final Exception error) {
         AppLog.error("BluetoothUploadService", "❌ 获取WakeLock失败: " + error.getMessage());
      }

   }

   public final void releaseWakeLock() {
      try {
         PowerManager.WakeLock lock = this.wakeLock;
         // After the timed acquire expires the lock is no longer held, and release is skipped.
         if (lock != null && lock.isHeld()) {
            PowerManager.WakeLock held = this.wakeLock;
            if (held != null) {
               held.release();
            }

            AppLog.debug("BluetoothUploadService", "🔋 WakeLock已释放");
         }
      } catch (final Exception error) {
         AppLog.error("BluetoothUploadService", "❌ 释放WakeLock失败: " + error.getMessage());
      }

   }
}
