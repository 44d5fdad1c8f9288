// A stand-in for the Firebase Realtime Database client: a path into the JSON file named by the
// system property "firebase.database.json", read when a listener is added.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final String[] path;

    DatabaseReference(String[] path) {
        this.path = path;
    }

    /**
     * Splits on / with no key validation, whereas the client's child throws DatabaseException for
     * keys holding characters such as . # $ [ or ].
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(Arrays.asList(path));
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(childPath.toArray(new String[0]));
    }

    /** Reads the file once and, like the client, calls back on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // The file is read synchronously on the calling thread and reread on every call, unlike
        // the client, which reads over the network; only the callback is deferred to the main
        // looper.
        Handler mainThread = new Handler(Looper.getMainLooper());
        final Object value;
        try {
            String file = System.getProperty("firebase.database.json");
            Object node = new JSONTokener(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).nextValue();
            for (String key : path) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
            value = toValue(node);
        } catch (Exception e) {
            // Any failure, such as an unset property, a missing file or malformed JSON, becomes
            // onCancelled here; the client calls onCancelled for server-side refusals such as a
            // permission denial.
            mainThread.post(() -> listener.onCancelled(new DatabaseError()));
            return;
        }
        mainThread.post(() -> listener.onDataChange(new DataSnapshot(value)));
    }

    /** Objects become maps and numbers Long or Double, as the client gives them; empty objects are absent. */
    private static Object toValue(Object node) {
        if (node instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) node).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object child = toValue(((JSONObject) node).opt(key));
                if (child != null) {
                    map.put(key, child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (node instanceof Number) {
            Number number = (Number) node;
            return number.doubleValue() == number.longValue() ? (Object) number.longValue() : (Object) number.doubleValue();
        }
        // A JSON array comes through as a JSONArray, whereas the client turns arrays into a List.
        return node == JSONObject.NULL ? null : node;
    }
}
