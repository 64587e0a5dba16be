// Stand-in for a Cloud Functions call's result (com.google.firebase:firebase-functions), not the
// library itself. The project only looks at whether there is one, so it carries nothing.
package com.google.firebase.functions;

public class HttpsCallableResult {
    HttpsCallableResult() {
    }
}
