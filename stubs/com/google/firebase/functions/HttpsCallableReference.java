// Stand-in for a Cloud Functions callable (com.google.firebase:firebase-functions), not the
// library itself.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {
    private final FirebaseFunctions mFunctions;
    private final String mName;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        mFunctions = functions;
        mName = name;
    }

    /**
     * The task fails with the function's exception, for example for an unknown function.
     */
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        try {
            mFunctions.run(mName, data);
            source.setResult(new HttpsCallableResult());
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
