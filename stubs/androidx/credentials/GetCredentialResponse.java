// Stand-in for Jetpack Credential Manager (androidx.credentials), a sign-in service that is not
// rebuilt here: see CredentialManager.
package androidx.credentials;

public final class GetCredentialResponse {

    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
