/*
 * Stand-in for Firebase Cloud Messaging and Play services tasks, which are not served here.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that has succeeded with its result; its listeners are called on the main looper.
 */
public class Task<TResult> {

    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        // A task never fails here, unlike a Play services task.
        return true;
    }

    public TResult getResult() {
        return mResult;
    }

    public Exception getException() {
        return null;
    }
}
