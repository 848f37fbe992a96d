// Stand-in for Firebase App Check's Play Integrity provider
// (com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory); Firebase is
// not served here. This device has no Play Integrity, so every request fails.
package com.google.firebase.appcheck.playintegrity;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.AppCheckProvider;
import com.google.firebase.appcheck.AppCheckProviderFactory;

public final class PlayIntegrityAppCheckProviderFactory implements AppCheckProviderFactory {

    private static final PlayIntegrityAppCheckProviderFactory INSTANCE =
        new PlayIntegrityAppCheckProviderFactory();

    private PlayIntegrityAppCheckProviderFactory() {
    }

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return INSTANCE;
    }

    @Override public AppCheckProvider create(FirebaseApp app) {
        // The app argument is ignored, so every provider made fails the same way.
        return () -> Tasks.forException(new IllegalStateException(
            "Play Integrity API is not available on this device"));
    }
}
