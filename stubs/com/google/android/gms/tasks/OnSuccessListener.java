// Stand-in for Google Play services tasks (com.google.android.gms.tasks), which Firebase App Check
// answers with; Firebase is not served here (see FirebaseAppCheck).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
