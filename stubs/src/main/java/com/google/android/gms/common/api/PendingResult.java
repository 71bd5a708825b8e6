// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result
// of a call, handed to the callback on the main thread once both are there. setResult is how the
// stand-in services hand the result over.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    public synchronized void setResult(R result) {
        this.result = result;
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        if (result == null || callback == null)
            return;
        final R r = result;
        final ResultCallback<? super R> c = callback;
        callback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                c.onResult(r);
            }
        });
    }
}
