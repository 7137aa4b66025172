// Stand-in for the push messaging SDK's message. The real SDK gets messages from Google's servers through
// Play services, neither of which is here; a message is built from its data instead (by a test, or by the
// service's start command from the intent's extras).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
