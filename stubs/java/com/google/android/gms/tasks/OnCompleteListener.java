/*
 * Stand-in for Firebase Cloud Messaging and Play services tasks, which are not served here.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
