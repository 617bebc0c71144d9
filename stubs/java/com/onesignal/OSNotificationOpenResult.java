// Stand-in for the OneSignal push SDK: a tapped notification, handed to the opened handler.
package com.onesignal;

public class OSNotificationOpenResult {

    public final OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
