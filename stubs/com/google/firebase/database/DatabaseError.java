// A stand-in for the Firebase Realtime Database client: handed to onCancelled when a read fails.
package com.google.firebase.database;

/**
 * No code, message or toException here, unlike the client's DatabaseError.
 */
public class DatabaseError {
    DatabaseError() {
    }
}
