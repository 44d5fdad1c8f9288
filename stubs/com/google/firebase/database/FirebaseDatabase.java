// A stand-in for the Firebase Realtime Database client, which no registry here serves: the
// database is the JSON file named by the system property "firebase.database.json".
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * Always hands out one shared object; the client's getInstance throws IllegalStateException
     * when no default FirebaseApp has been initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }
}
