// Stand-in for Cloud Firestore's listener handle (com.google.firebase:firebase-firestore), not
// the library itself.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /**
     * After this the listener hears nothing more, including reports already on their way.
     */
    void remove();
}
