/* Stand-in for Google Play services' PendingResult: the work runs when awaited, or off the main thread for a callback. */
package com.google.android.gms.common.api;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final Callable<R> work;

    public PendingResult(Callable<R> work) {
        this.work = work;
    }

    public R await(long time, TimeUnit units) {
        try {
            return work.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new AsyncTask<Void, Void, R>() {
            @Override
            protected R doInBackground(Void... params) {
                return await(0, TimeUnit.SECONDS);
            }

            @Override
            protected void onPostExecute(R result) {
                callback.onResult(result);
            }
        }.execute();
    }
}
