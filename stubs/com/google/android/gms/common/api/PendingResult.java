// Stand-in for Google Play services' pending operation result, written for this project.
// The operation has already run when this object exists; the callback only delivers the result.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    /** Stand-in internal: wraps the already computed result. */
    public PendingResult(R result) {
        this.result = result;
    }

    /** Posts onResult to the main thread. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
