// Stand-in for Firebase (com.google.firebase), not served here: the options that App Check's
// stand-in reads (see FirebaseAppCheck).
package com.google.firebase;

public final class FirebaseOptions {

    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String projectId;
        private String applicationId;
        private String apiKey;

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /** As Firebase does, an options set without application id or API key is refused. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            if (apiKey == null || apiKey.isEmpty()) throw new IllegalStateException("ApiKey must be set.");
            // Only the application id is kept: the project id and API key stay in the builder,
            // while the library's options also return them through getProjectId and getApiKey.
            return new FirebaseOptions(applicationId);
        }
    }
}
