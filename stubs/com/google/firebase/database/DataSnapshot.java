// A stand-in for the Firebase Realtime Database client: the value read at a DatabaseReference.
package com.google.firebase.database;

/**
 * Holds only a value: the client's snapshot also has getKey, child, exists and typed getValue,
 * absent here.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
