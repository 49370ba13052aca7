/*
 * Runs work on a new thread for each execute call. onPreExecute runs on the calling thread and
 * doInBackground on the new thread. The result is then posted through the shared main-looper
 * handler to onPostExecute, which is skipped if cancel was called by then.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a worker thread and delivers onPostExecute on the main looper, like
 * AsyncTask. Subclasses may instead override runInBackground/onComplete.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    public void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    public Result doInBackground(Params... params) {
        // The cast to Result is unchecked and erased, so a wrong return type fails only later,
        // where the result is used as Result.
        return (Result) runInBackground((Object[]) params);
    }

    public void onPostExecute(Result result) {
        onComplete(result);
    }

    public Object runInBackground(Object[] params) {
        return null;
    }

    public void onComplete(Object result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        new Thread(() -> {
            final Result result = doInBackground(params);
            mainHandler.post(() -> {
                if (!cancelled) onPostExecute(result);
            });
        }).start();
        return this;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // This only suppresses onPostExecute. The worker thread keeps running, and
        // mayInterruptIfRunning is never read.
        cancelled = true;
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
