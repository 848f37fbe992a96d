// Stand-in for Firebase App Check (com.google.firebase.appcheck), not served here: makes the
// provider of one app (see FirebaseAppCheck).
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;

public interface AppCheckProviderFactory {
    AppCheckProvider create(FirebaseApp app);
}
