// Stands in for Firebase (com.google.firebase), Google's cloud service, unreachable here: see README.
package com.google.firebase.messaging;

import java.util.Map;

/** A data message as it reaches the messaging service. */
public class RemoteMessage {
    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
