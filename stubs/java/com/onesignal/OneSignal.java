// Stand-in for the OneSignal push SDK: no push service here, so this install is given a random
// id, made once per process and kept.
package com.onesignal;

import java.util.UUID;

public class OneSignal {

    private static OSPermissionSubscriptionState state;

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        if (state == null) {
            state = new OSPermissionSubscriptionState(
                    new OSSubscriptionState(UUID.randomUUID().toString()));
        }
        return state;
    }
}
