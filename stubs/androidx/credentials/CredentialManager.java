// Stand-in for Jetpack Credential Manager (androidx.credentials.CredentialManager) and the
// device's credential service behind it, a sign-in service that is not rebuilt here.
// The device's Google accounts are those of type "com.google" in its AccountManager (none by
// default; a test adds one, with the display name in the user data key "displayName"). A Sign in
// with Google request is answered, later and on the executor given, with an ID token made from the
// request (server client id, nonce) and the first account; with no account it fails with
// NoCredentialException, and a request cancelled before the answer fails with
// GetCredentialCancellationException.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {

    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    public static final String KEY_DISPLAY_NAME = "displayName";

    private CredentialManager() {
    }

    /**
     * The context is ignored, and every call returns a new manager that holds no state.
     */
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(
            Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // This stub shows no sign-in UI: the answer comes from the first com.google account in
        // AccountManager, and the last Sign in with Google option in the request is the one used.
        executor.execute(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onError(new GetCredentialCancellationException("the request was cancelled"));
                return;
            }
            GetSignInWithGoogleOption google = null;
            for (CredentialOption o : request.getCredentialOptions()) {
                if (o instanceof GetSignInWithGoogleOption) google = (GetSignInWithGoogleOption) o;
            }
            AccountManager accounts = AccountManager.get(context);
            Account[] found = accounts.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
            if (google == null || found.length == 0) {
                callback.onError(new NoCredentialException("no credentials available"));
                return;
            }
            Account account = found[0];
            String name = accounts.getUserData(account, KEY_DISPLAY_NAME);
            try {
                String token = idToken(google, account.name, name);
                callback.onResult(new GetCredentialResponse(
                    new GoogleIdTokenCredential(account.name, token, name)));
            } catch (Exception e) {
                callback.onError(new GetCredentialException(String.valueOf(e.getMessage())));
            }
        });
    }

    public void clearCredentialStateAsync(
            ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Always answers success, ignoring the request and the cancellation signal.
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JWT: header and claims, base64url without padding, and an empty signature. */
    private static String idToken(GetSignInWithGoogleOption option, String email, String name)
            throws Exception {
        // Unlike the ID tokens Google issues, which are signed, this one has alg none and no
        // signature, and sub comes from a hash of the email.
        JSONObject claims = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.getServerClientId())
            .put("sub", Integer.toHexString(email.toLowerCase().hashCode()))
            .put("email", email)
            .put("iat", System.currentTimeMillis() / 1000);
        if (name != null) claims.put("name", name);
        if (option.getNonce() != null) claims.put("nonce", option.getNonce());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
