// Stand-in for Firebase App Check (com.google.firebase.appcheck), not served here: a token and
// the time it expires (see FirebaseAppCheck).
package com.google.firebase.appcheck;

public final class AppCheckToken {

    private final String token;
    private final long expireTimeMillis;

    public AppCheckToken(String token, long expireTimeMillis) {
        this.token = token;
        this.expireTimeMillis = expireTimeMillis;
    }

    public String getToken() {
        return token;
    }

    public long getExpireTimeMillis() {
        return expireTimeMillis;
    }
}
