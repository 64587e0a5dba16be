// Stand-in for Cloud Firestore's snapshot listener type (com.google.firebase:firebase-firestore),
// not the library itself.
package com.google.firebase.firestore;

public interface EventListener<T> {
    /**
     * Called with a value, or with null and the error that kept it from being read.
     */
    void onEvent(T value, FirebaseFirestoreException error);
}
