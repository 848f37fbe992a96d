// Stand-in for Firebase App Check (com.google.firebase.appcheck), not served here: what attests
// the app and gets a token from the App Check server (see FirebaseAppCheck).
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;

public interface AppCheckProvider {
    Task<AppCheckToken> getToken();
}
