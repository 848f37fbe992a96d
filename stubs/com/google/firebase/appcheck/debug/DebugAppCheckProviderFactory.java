// Stand-in for Firebase App Check's debug provider
// (com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory) and the App Check server that
// checks its secret; Firebase is not served here. The secret is read from the prefs file
// com.google.firebase.appcheck.debug.store.<persistence key>; with one, each request gets a new
// token made from the app id, the secret, the issue time and the request's number, valid for one
// hour; with none the request fails, as the server refuses an unregistered secret.
package com.google.firebase.appcheck.debug;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.AppCheckProvider;
import com.google.firebase.appcheck.AppCheckProviderFactory;
import com.google.firebase.appcheck.AppCheckToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class DebugAppCheckProviderFactory implements AppCheckProviderFactory {

    private static final DebugAppCheckProviderFactory INSTANCE = new DebugAppCheckProviderFactory();
    private static final String PREFS = "com.google.firebase.appcheck.debug.store.%s";
    private static final String DEBUG_SECRET = "com.google.firebase.appcheck.debug.DEBUG_SECRET";
    private static final long TTL_MS = 60L * 60L * 1000L;

    private DebugAppCheckProviderFactory() {
    }

    public static DebugAppCheckProviderFactory getInstance() {
        return INSTANCE;
    }

    @Override public AppCheckProvider create(FirebaseApp app) {
        int[] issued = new int[1];
        return () -> {
            String secret = app.getApplicationContext()
                .getSharedPreferences(String.format(PREFS, app.getPersistenceKey()), Context.MODE_PRIVATE)
                .getString(DEBUG_SECRET, "");
            // When no secret is stored, the library's debug provider makes a random one, stores it
            // under this key and logs it for registering; this stub stores nothing, so the prefs
            // stay empty until something else writes a secret.
            if (secret.isEmpty()) {
                return Tasks.forException(new IllegalStateException(
                    "App attestation failed: debug secret not registered"));
            }
            long now = System.currentTimeMillis();
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                String seed = app.getOptions().getApplicationId() + "|" + secret + "|" + now + "|" + (++issued[0]);
                StringBuilder token = new StringBuilder("debug.");
                for (byte b : md.digest(seed.getBytes(StandardCharsets.UTF_8))) {
                    token.append(String.format(Locale.ROOT, "%02x", b));
                }
                return Tasks.forResult(new AppCheckToken(token.toString(), now + TTL_MS));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        };
    }
}
