// Stand-in for Jetpack Credential Manager (androidx.credentials), a sign-in service that is not
// rebuilt here: see CredentialManager.
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GetCredentialRequest {

    private final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = Collections.unmodifiableList(new ArrayList<>(options));
    }

    public List<CredentialOption> getCredentialOptions() {
        return options;
    }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            if (options.isEmpty()) throw new IllegalArgumentException("no credential option");
            return new GetCredentialRequest(options);
        }
    }
}
