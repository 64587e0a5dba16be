// Stand-in for Cloud Firestore's exception (com.google.firebase:firebase-firestore), not the
// library itself.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
