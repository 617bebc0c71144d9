// Stand-in for the OneSignal push SDK: what a notification carries, here its additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public final JSONObject additionalData;

    OSNotificationPayload(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
