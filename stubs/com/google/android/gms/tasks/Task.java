// Stand-in for Google Play services' com.google.android.gms.tasks.Task: an already finished
// result or failure whose listeners run later on the main thread, as the real ones do.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Always finished here, so there is no isComplete, isCanceled or continuation; the real Task is
 * abstract.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Wraps the failure in a plain RuntimeException; the real Task throws
     * RuntimeExecutionException.
     */
    public TResult getResult() {
        if (exception != null)
            throw new RuntimeException(exception);
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (!isSuccessful()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }
}
