// Stand-in for Google Play services tasks (com.google.android.gms.tasks), which Firebase App Check
// answers with; Firebase is not served here (see FirebaseAppCheck).
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }
}
