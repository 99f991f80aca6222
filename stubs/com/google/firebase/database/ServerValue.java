/*
 * Stand-in for Firebase Realtime Database's ServerValue. TIMESTAMP is a placeholder map; wherever
 * it appears in a written value, the in-memory tree stores the write time in milliseconds.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP =
            Collections.singletonMap(ValueMapper.SERVER_VALUE_KEY, ValueMapper.SERVER_TIMESTAMP);

    private ServerValue() {
    }
}
