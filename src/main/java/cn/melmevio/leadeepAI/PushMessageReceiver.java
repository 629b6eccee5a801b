/*
 * Forwards JPush callbacks to the JPushRegistrationBridge singleton. The registration id goes over
 * unchanged. An arrived or opened notification is first flattened by toPayload into a string-keyed
 * map. Arrived and opened notifications use different bridge methods, so only an opened one goes
 * through cacheAndDeliverOpenedNotification.
 */
package cn.melmevio.leadeepAI;

import android.content.Context;

import app.badge.JPushRegistrationBridge;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives JPush's registration id and notifications and hands them to JPushRegistrationBridge,
 * which relays them to Dart (an opened notification is cached until Dart acknowledges it).
 */
public final class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        JPushRegistrationBridge.INSTANCE.onRegistrationId(registrationId);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        JPushRegistrationBridge.INSTANCE.onNotificationReceived(toPayload(message));
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        JPushRegistrationBridge.INSTANCE.cacheAndDeliverOpenedNotification(toPayload(message));
    }

    /**
     * Builds a new HashMap with the keys msgId, title, content and extras on every call. A null
     * field in the message is stored as a null value, because HashMap accepts nulls.
     */
    public static Map<String, Object> toPayload(NotificationMessage message) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("msgId", message.msgId);
        payload.put("title", message.notificationTitle);
        payload.put("content", message.notificationContent);
        payload.put("extras", message.notificationExtras);
        return payload;
    }
}
