// Stand-in for the Google ID library's credential (com.google.android.libraries.identity.googleid),
// a sign-in service that is not rebuilt here: the ID token, the account's id (its email) and
// display name, carried in the credential's data bundle.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {

    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    private static final String KEY_ID_TOKEN =
        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
    private static final String KEY_DISPLAY_NAME =
        "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME";

    private final String id;
    private final String idToken;
    private final String displayName;

    public GoogleIdTokenCredential(String id, String idToken, String displayName) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, bundle(id, idToken, displayName));
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
    }

    private static Bundle bundle(String id, String idToken, String displayName) {
        Bundle b = new Bundle();
        b.putString(KEY_ID, id);
        b.putString(KEY_ID_TOKEN, idToken);
        b.putString(KEY_DISPLAY_NAME, displayName);
        return b;
    }

    /** Reads a credential back from its data; a bundle without a token is refused. */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data == null ? null : data.getString(KEY_ID_TOKEN);
        // A bundle without a token gives IllegalArgumentException in this stub, where the
        // library's createFrom throws its own GoogleIdTokenParsingException.
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("the bundle holds no ID token");
        }
        return new GoogleIdTokenCredential(data.getString(KEY_ID), token, data.getString(KEY_DISPLAY_NAME));
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }
}
