// Stand-in for Google Play services tasks (com.google.android.gms.tasks), which Firebase App Check
// answers with; Firebase is not served here (see FirebaseAppCheck).
// A task here is already complete when handed out; its listeners run on the executor given, which
// for a posting executor is after the call has returned.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Task<T> {

    private final T result;
    private final Exception error;

    Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        if (error == null) executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        if (error != null) executor.execute(() -> listener.onFailure(error));
        return this;
    }
}
