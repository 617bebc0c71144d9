// Stand-in for the Firebase Realtime Database client: an error passed to onCancelled (the
// in-memory stand-in never produces one).
package com.google.firebase.database;

public class DatabaseError {
}
