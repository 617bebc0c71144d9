// Stand-in for the OneSignal push SDK: no push service here, so this install is given a random
// id, made once per process and kept. openNotification stands for the user tapping a delivered
// notification: the handler registered with startInit(...).init() hears of it.
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    private static OSPermissionSubscriptionState state;
    private static NotificationOpenedHandler openedHandler;

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {

        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        if (state == null) {
            state = new OSPermissionSubscriptionState(
                    new OSSubscriptionState(UUID.randomUUID().toString()));
        }
        return state;
    }

    /** The user taps a notification that carries additionalData: told on the main looper. */
    public static void openNotification(JSONObject additionalData) {
        final NotificationOpenedHandler handler = openedHandler;
        final OSNotificationOpenResult result = new OSNotificationOpenResult(
                new OSNotification(new OSNotificationPayload(additionalData)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.notificationOpened(result);
                }
            }
        });
    }
}
