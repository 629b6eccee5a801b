/*
 * Sets the app's launcher icon badge count for a Flutter app through a MethodChannel, choosing a
 * mechanism from Build.BRAND and Build.MANUFACTURER. register first runs the one-time reflective
 * enable step, then installs this object as the handler. onMethodCall clamps the count to zero or
 * more and routes it to setBadge or setHuaweiOrHonorBadge. setBadge sends HUAWEI_BRANDS devices to
 * launcher content-provider calls, SAMSUNG_BRANDS devices to a hidden notification plus a
 * broadcast, and every other device to JPush, broadcasts and provider calls together. Each
 * mechanism catches its own Throwable, logs it and returns false, so one failing path never stops
 * the others or reaches the caller.
 */
package app.badge;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds no per-call state apart from oplusBadgeChecked; every badge method reads the package name,
 * resolver and package manager from context on each call.
 */
public final class AppBadgeBridge implements MethodChannel.MethodCallHandler {

    /**
     * Entries are lower-case substrings matched by matchesBrand against the lowered BRAND and
     * MANUFACTURER, so a longer or upper-case vendor string still matches.
     */
    public static final List<String> HUAWEI_BRANDS = Arrays.asList("huawei", "honor");
    public static final List<String> SAMSUNG_BRANDS = Collections.singletonList("samsung");
    public static final List<String> OPPO_BRANDS = Arrays.asList("oppo", "oneplus", "realme");

    /**
     * On API 26 and up the badge notification must be posted on this channel, which
     * createBadgeChannel creates before the first notify.
     */
    private static final String BADGE_NOTIFICATION_CHANNEL_ID = "cip_samsung_badge_sync";
    /**
     * A fixed id means each notify replaces the previous badge notification and cancel removes the
     * same one, so at most one badge notification exists.
     */
    private static final int BADGE_NOTIFICATION_ID = 1128878146;

    public final Context context;
    /**
     * Set to true before any capability check, so the reflective enable work runs at most once per
     * instance, even when it fails or the device does not match.
     */
    public boolean oplusBadgeChecked;

    public AppBadgeBridge(Context context) {
        this.context = context;
    }

    public final void register(BinaryMessenger binaryMessenger) {
        // Its result is ignored here; the call only sets the flag and does the one-time setup
        // before any setBadge arrives over the channel.
        this.enableOplusBadgeSupport();
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "cn.melmevio.leadeepai/app_badge");
        methodChannel.setMethodCallHandler(this);
    }

    /**
     * Enables OPPO/ColorOS number badge support when available. Runs only once.
     */
    public final boolean enableOplusBadgeSupport() {
        // A repeat call returns false even when the first call succeeded, so the return value
        // reports only what this call did.
        if (this.oplusBadgeChecked) {
            return false;
        }
        this.oplusBadgeChecked = true;
        // On a device outside OPPO_BRANDS the method returns without reflection, and the flag
        // stays set, so it never retries.
        if (!this.isColorOsDevice()) {
            return false;
        }
        boolean supported;
        try {
            // Both the class lookup and the no-argument constructor go through reflection; a
            // missing class or constructor throws and ends in the outer catch with false.
            Class<?> oplusNotificationManagerClass = Class.forName("android.app.OplusNotificationManager");
            Object oplusNotificationManager = oplusNotificationManagerClass.getDeclaredConstructor().newInstance();
            int uid = this.context.getApplicationInfo().uid;
            boolean numberSupportEnabled;
            // Each vendor call has its own try, so if setNumbadgeSupport is missing,
            // setBadgeOption is still attempted.
            try {
                Method method = oplusNotificationManagerClass.getMethod("setNumbadgeSupport", String.class, int.class, boolean.class);
                method.invoke(oplusNotificationManager, this.context.getPackageName(), uid, Boolean.TRUE);
                numberSupportEnabled = true;
            } catch (Throwable throwable) {
                AppLog.error("AppBadgeBridge", "Oplus number badge support enable failed: " + throwable.getMessage());
                numberSupportEnabled = false;
            }
            boolean badgeOptionEnabled;
            try {
                oplusNotificationManagerClass.getMethod("setBadgeOption", String.class, int.class, int.class)
                        .invoke(oplusNotificationManager, this.context.getPackageName(), uid, 1);
                badgeOptionEnabled = true;
            } catch (Throwable throwable) {
                AppLog.error("AppBadgeBridge", "Oplus number badge option enable failed: " + throwable.getMessage());
                badgeOptionEnabled = false;
            }
            // One vendor call that returns without throwing is enough to report support.
            supported = badgeOptionEnabled || numberSupportEnabled;
        } catch (Throwable throwable) {
            AppLog.error("AppBadgeBridge", "Oplus notification manager unavailable: " + throwable.getMessage());
            supported = false;
        }
        return supported;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if ("setBadge".equals(methodCall.method)) {
            Integer badge = methodCall.argument("badge");
            // A missing badge argument becomes 0, and Math.max turns a negative count into 0, so
            // the badge methods only ever see zero or more; for example -3 becomes 0.
            int count = badge != null ? badge.intValue() : 0;
            result.success(this.setBadge(Math.max(0, count)));
        } else if ("setHuaweiOrHonorBadge".equals(methodCall.method)) {
            Integer badge = methodCall.argument("badge");
            int count = badge != null ? badge.intValue() : 0;
            result.success(this.setHuaweiOrHonorBadge(Math.max(0, count)));
        } else {
            // Any other method name is reported to the Dart side as not implemented rather than
            // failing.
            result.notImplemented();
        }
    }

    public final boolean setBadge(int badge) {
        // The HUAWEI_BRANDS check runs first, so a device whose strings match both lists takes
        // this branch and never reaches the SAMSUNG_BRANDS path.
        if (this.isHuaweiOrHonorDevice()) {
            return this.setHuaweiOrHonorBadge(badge);
        }
        if (this.isSamsungDevice()) {
            return this.setSamsungBadgeCount(badge);
        }
        // Every mechanism is tried; any success counts as handled.
        boolean handled;
        boolean jpushHandled = this.setJPushBadge(badge);
        // The call sits left of || in every step so it always runs. With handled on the left, an
        // earlier success would skip the remaining mechanisms. register has already called
        // enableOplusBadgeSupport, so here it returns false and adds to the result only when
        // register has not run.
        handled = this.enableOplusBadgeSupport() || jpushHandled;
        handled = this.sendOppoBadgeBroadcast(badge) || handled;
        handled = this.setColorOsBadgeCount(badge) || handled;
        return this.writeColorOsBadgeRow(badge) || handled;
    }

    public final boolean setHuaweiOrHonorBadge(int badge) {
        // The brand check is repeated here because the channel can call this method directly,
        // bypassing setBadge.
        if (!this.isHuaweiOrHonorDevice()) {
            Log.i("AppBadgeBridge", "Huawei/Honor badge skipped: brand=" + Build.BRAND + " manufacturer=" + Build.MANUFACTURER);
            return false;
        }
        String launcherClassName = this.getLauncherClassName();
        Log.i("AppBadgeBridge", "Huawei/Honor badge set start badge=" + badge + " package=" + this.context.getPackageName() + " class=" + launcherClassName);
        boolean handled = false;
        // URIs are tried in order, and the loop stops at the first provider call that returns
        // without throwing.
        for (Uri uri : this.getHuaweiLauncherUris()) {
            handled = this.setHuaweiBadge(uri, badge, launcherClassName) || handled;
            if (handled) break;
        }
        Log.i("AppBadgeBridge", "Huawei/Honor badge set result badge=" + badge + " handled=" + handled);
        return handled;
    }

    public final boolean setJPushBadge(int badge) {
        boolean handled;
        try {
            // Any Throwable from the library is caught, so a device the library cannot badge only
            // yields false.
            JPushInterface.setBadgeNumber(this.context, badge);
            handled = true;
        } catch (Throwable throwable) {
            AppLog.error("AppBadgeBridge", "JPush badge number failed: " + throwable.getMessage());
            handled = false;
        }
        return handled;
    }

    public final boolean setSamsungBadgeCount(int badge) {
        String launcherClassName = this.getLauncherClassName();
        Log.i("AppBadgeBridge", "Samsung badge set start badge=" + badge + " package=" + this.context.getPackageName() + " class=" + launcherClassName);
        // The notification is posted before the broadcast and its result is stored first, so both
        // mechanisms always run; either one succeeding makes the result true.
        boolean notificationHandled = this.showBadgeNotification(badge);
        boolean handled = this.setSamsungBadge(badge) || notificationHandled;
        Log.i("AppBadgeBridge", "Samsung badge set result badge=" + badge + " handled=" + handled);
        return handled;
    }

    public final boolean showBadgeNotification(int badge) {
        boolean handled;
        try {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            handled = true;
            // A zero count removes the badge notification and counts as handled, with no
            // permission check needed.
            if (badge <= 0) {
                notificationManager.cancel(BADGE_NOTIFICATION_ID);
            } else if (!this.canPostNotifications()) {
                AppLog.error("AppBadgeBridge", "Samsung badge notification skipped: POST_NOTIFICATIONS denied");
                handled = false;
            } else {
                // The channel must exist before notify on API 26 and up, or the system drops the
                // notification instead of showing it.
                this.createBadgeChannel(notificationManager);
                Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                // When the package has no launch activity, the notification carries no content
                // intent rather than failing.
                Intent contentIntent = launchIntent != null ? launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP) : null;
                PendingIntent pendingIntent = contentIntent != null
                        ? PendingIntent.getActivity(this.context, 0, contentIntent, this.getImmutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT)
                        : null;
                // setNumber carries the count the launcher shows. The other values keep the
                // notification quiet and hidden.
                Notification.Builder builder = this.createNotificationBuilder().setSmallIcon(this.context.getApplicationInfo().icon).setContentTitle(this.context.getApplicationInfo().loadLabel(this.context.getPackageManager())).setContentText("").setContentIntent(pendingIntent).setNumber(badge).setShowWhen(false).setOnlyAlertOnce(true).setLocalOnly(true).setVisibility(Notification.VISIBILITY_SECRET).setCategory(Notification.CATEGORY_STATUS).setPriority(Notification.PRIORITY_MIN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setBadgeIconType(Notification.BADGE_ICON_SMALL);
                }
                Notification notification = builder.build();
                notificationManager.notify(BADGE_NOTIFICATION_ID, notification);
            }
        } catch (Throwable throwable) {
            Log.w("AppBadgeBridge", "Samsung badge notification failed badge=" + badge, throwable);
            AppLog.error("AppBadgeBridge", "Samsung badge notification failed: " + throwable.getMessage());
            handled = false;
        }
        return handled;
    }

    public final boolean setSamsungBadge(int badge) {
        boolean handled;
        try {
            String className = this.getLauncherClassName();
            // sendBroadcast returning means only that the system accepted the intent, so true here
            // does not prove any receiver updated the badge.
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.setPackage("com.sec.android.provider.badge");
            intent.putExtra("badge_count", badge);
            intent.putExtra("badge_count_package_name", this.context.getPackageName());
            intent.putExtra("badge_count_class_name", className);
            // The broadcast also reaches a receiver whose app is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            this.context.sendBroadcast(intent);
            handled = true;
        } catch (Throwable throwable) {
            AppLog.error("AppBadgeBridge", "Samsung badge broadcast failed: " + throwable.getMessage());
            handled = false;
        }
        return handled;
    }

    public final boolean setHuaweiBadge(Uri uri, int badge, String launcherClassName) {
        boolean handled;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package", this.context.getPackageName());
            bundle.putString("class", launcherClassName);
            bundle.putInt("badgenumber", badge);
            Log.i("AppBadgeBridge", "Huawei/Honor badge provider call uri=" + uri + " badge=" + badge + " class=" + launcherClassName);
            // A provider absent from the device makes ContentResolver.call throw, which is caught
            // and gives false; any return, even a null reply, counts as handled, and the reply
            // keys are only logged.
            Bundle reply = this.context.getContentResolver().call(uri, "change_badge", null, bundle);
            Set<String> keys = reply != null ? reply.keySet() : null;
            Log.i("AppBadgeBridge", "Huawei/Honor badge provider returned uri=" + uri + " keys=" + keys);
            handled = true;
        } catch (Throwable throwable) {
            Log.w("AppBadgeBridge", "Huawei/Honor badge provider failed uri=" + uri + " badge=" + badge, throwable);
            AppLog.error("AppBadgeBridge", "Huawei/Honor badge provider failed uri=" + uri + ": " + throwable.getMessage());
            handled = false;
        }
        return handled;
    }

    public final boolean setColorOsBadgeCount(int badge) {
        boolean handled;
        try {
            Bundle bundle = new Bundle();
            // The same count is written under three keys and the package name under three keys, so
            // whichever key name the provider reads finds a value.
            bundle.putInt("app_badge_count", badge);
            bundle.putInt("badge_count", badge);
            bundle.putInt("number", badge);
            bundle.putString("app_package_name", this.context.getPackageName());
            bundle.putString("package_name", this.context.getPackageName());
            bundle.putString("pakeageName", this.context.getPackageName());
            // An unknown authority makes ContentResolver.call throw, so on a device without this
            // provider the method returns false.
            this.context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, bundle);
            handled = true;
        } catch (Throwable throwable) {
            AppLog.error("AppBadgeBridge", "ColorOS badge provider failed: " + throwable.getMessage());
            handled = false;
        }
        return handled;
    }

    public final boolean sendOppoBadgeBroadcast(int badge) {
        // Each target gets its own broadcast and try block; true means at least one sendBroadcast
        // returned, not that a receiver acted.
        boolean sent = false;
        // A null package sends the broadcast without a target package.
        List<String> launcherPackages = Arrays.asList(null, "com.oppo.launcher", "com.android.launcher", "com.coloros.launcher");
        for (String packageName : launcherPackages) {
            try {
                Intent intent = new Intent("com.oppo.unsettledevent");
                if (packageName != null) {
                    intent.setPackage(packageName);
                }
                intent.putExtra("pakeageName", this.context.getPackageName());
                intent.putExtra("packageName", this.context.getPackageName());
                intent.putExtra("number", badge);
                intent.putExtra("upgradeNumber", badge);
                intent.putExtra("app_badge_count", badge);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                this.context.sendBroadcast(intent);
                sent = true;
            } catch (Throwable throwable) {
                AppLog.error("AppBadgeBridge", "OPPO badge broadcast failed for package=" + packageName + ": " + throwable.getMessage());
            }
        }
        return sent;
    }

    public final boolean writeColorOsBadgeRow(int badge) {
        boolean handled;
        try {
            Uri uri = Uri.parse("content://com.android.badge/badge");
            ContentValues contentValues = new ContentValues();
            contentValues.put("app_package_name", this.context.getPackageName());
            contentValues.put("app_badge_count", Integer.valueOf(badge));
            contentValues.put("calling_package_name", this.context.getPackageName());
            // user_id and profileId are written as 0 in every row this class writes.
            contentValues.put("user_id", Integer.valueOf(0));
            contentValues.put("profileId", Integer.valueOf(0));
            contentValues.put("update_time", Long.valueOf(System.currentTimeMillis()));
            // An update that matches an existing row for this package is enough; only when no row
            // matched does the code fall back to inserting one.
            int updatedRows = this.context.getContentResolver().update(uri, contentValues, "app_package_name=?", new String[]{this.context.getPackageName()});
            if (updatedRows > 0) {
                handled = true;
            } else {
                handled = this.insertColorOsBadgeRow(uri, contentValues);
            }
        } catch (Throwable throwable) {
            AppLog.error("AppBadgeBridge", "ColorOS badge provider row write failed: " + throwable.getMessage());
            handled = false;
        }
        return handled;
    }

    /**
     * Returns one past the highest existing row id of the provider, or an id derived
     * from the package name when there are no rows or the query fails.
     */
    public final int queryNextBadgeId(Uri uri) {
        // Masking with 0xFFFFFF keeps the hash non-negative and below 16777216, so baseId lies
        // between 1000 and 16778215; a masked hash of 0 gives 1000.
        int baseId = (this.context.getPackageName().hashCode() & 0xFFFFFF) + 1000;
        int nextId;
        try {
            int maxId = 0;
            // try-with-resources closes the cursor even when reading fails; a null cursor or
            // missing _id column leaves maxId at 0.
            try (Cursor cursor = this.context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null)) {
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex("_id");
                    if (columnIndex >= 0) {
                        while (cursor.moveToNext()) {
                            maxId = Math.max(maxId, cursor.getInt(columnIndex));
                        }
                    }
                }
            }
            // Example: rows with ids 3, 7 and 5 give maxId 7 and nextId 8; no rows, or ids that
            // are all zero or below, fall back to baseId.
            nextId = maxId > 0 ? maxId + 1 : baseId;
        } catch (Throwable throwable) {
            AppLog.error("AppBadgeBridge", "ColorOS badge provider id query failed: " + throwable.getMessage());
            nextId = baseId;
        }
        return nextId;
    }

    public final boolean insertColorOsBadgeRow(Uri uri, ContentValues contentValues) {
        int firstId = this.queryNextBadgeId(uri);
        // Up to three ids are tried in turn: firstId, firstId + 1 and firstId + 2, so a clash on
        // one id can succeed on the next.
        for (int attempt = 0; attempt < 3; attempt++) {
            // A fresh copy per attempt puts _id only on the insert values, leaving contentValues
            // without _id for the fallback update below.
            ContentValues rowValues = new ContentValues(contentValues);
            int rowId = firstId + attempt;
            rowValues.put("_id", Integer.valueOf(rowId));
            Uri inserted;
            try {
                inserted = this.context.getContentResolver().insert(uri, rowValues);
            } catch (Throwable throwable) {
                AppLog.error("AppBadgeBridge", "ColorOS badge provider insert failed id=" + rowId + ": " + throwable.getMessage());
                inserted = null;
            }
            if (inserted != null) {
                return true;
            }
            // After a failed insert, the update is retried in case a row for this package now
            // exists.
            int updated;
            try {
                updated = this.context.getContentResolver().update(uri, contentValues, "app_package_name=?", new String[]{this.context.getPackageName()});
            } catch (Throwable throwable) {
                updated = 0;
            }
            if (updated > 0) {
                return true;
            }
        }
        // False only after three inserts and three updates all failed or matched nothing.
        return false;
    }

    public final Notification.Builder createNotificationBuilder() {
        // From API 26 a notification needs a channel id, so the builder is bound to the badge
        // channel; older versions ignore channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this.context, BADGE_NOTIFICATION_CHANNEL_ID);
        }
        return new Notification.Builder(this.context);
    }

    public final void createBadgeChannel(NotificationManager notificationManager) {
        // The channel is created only once; an existing channel is left as it is, since an app
        // cannot later change an existing channel's importance or sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager.getNotificationChannel(BADGE_NOTIFICATION_CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(BADGE_NOTIFICATION_CHANNEL_ID, "Badge sync", NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Badge sync");
        // setShowBadge(true) lets the launcher count this channel's notification on the icon even
        // though every other setting keeps it silent and hidden.
        channel.setShowBadge(true);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationManager.createNotificationChannel(channel);
    }

    public final boolean canPostNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        // Below API 33 posting needs no runtime grant.
        return this.context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public final int getImmutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    public final String getLauncherClassName() {
        // The launch activity's class is what the badge intents and provider bundles name as the
        // app's entry point.
        Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
        if (launchIntent != null) {
            ComponentName componentName = launchIntent.getComponent();
            if (componentName != null) {
                String className = componentName.getClassName();
                if (className != null) {
                    return className;
                }
            }
        }
        // Without a resolvable launch component the name is guessed from the package: package p
        // yields p.MainActivity.
        return this.context.getPackageName() + ".MainActivity";
    }

    public final List<Uri> getHuaweiLauncherUris() {
        // Both branches hold the same two URIs in the same order; for an honor match the method
        // returns a modifiable copy rather than the fixed-size list.
        String brand = Build.BRAND;
        String lowerBrand = (brand == null ? "" : brand).toLowerCase(Locale.US);
        String manufacturer = Build.MANUFACTURER;
        String lowerManufacturer = (manufacturer != null ? manufacturer : "").toLowerCase(Locale.US);
        List<Uri> uris = Arrays.asList(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), Uri.parse("content://com.hihonor.android.launcher.settings/badge/"));
        if (!lowerBrand.contains("honor") && !lowerManufacturer.contains("honor")) {
            return uris;
        }
        return new ArrayList<>(uris);
    }

    public final boolean isHuaweiOrHonorDevice() {
        return matchesBrand(HUAWEI_BRANDS);
    }

    public final boolean isColorOsDevice() {
        return matchesBrand(OPPO_BRANDS);
    }

    public final boolean isSamsungDevice() {
        return matchesBrand(SAMSUNG_BRANDS);
    }

    private static boolean matchesBrand(List<String> brands) {
        // Locale.US keeps lowercasing independent of the device language; a null BRAND or
        // MANUFACTURER becomes an empty string that matches no entry.
        String brand = Build.BRAND;
        String lowerBrand = (brand == null ? "" : brand).toLowerCase(Locale.US);
        String manufacturer = Build.MANUFACTURER;
        String lowerManufacturer = (manufacturer != null ? manufacturer : "").toLowerCase(Locale.US);
        for (String name : brands) {
            // A match on either string is enough; for example BRAND in upper case with any
            // MANUFACTURER matches once lowered, if it contains a listed entry.
            if (lowerBrand.contains(name) || lowerManufacturer.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
