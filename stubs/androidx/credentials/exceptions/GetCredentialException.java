// Stand-in for Jetpack Credential Manager (androidx.credentials), a sign-in service that is not
// rebuilt here: see CredentialManager.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {

    public GetCredentialException(String message) {
        super(message);
    }
}
