// Stand-in for Jetpack Credential Manager (androidx.credentials), a sign-in service that is not
// rebuilt here: see CredentialManager.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
