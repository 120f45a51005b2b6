// Stand-in for the Kuaishou (Kwai) sign-in SDK: the sign-in request and its builder.
package com.kwai.auth.login.kwailogin;

public class KwaiAuthRequest {
    private String mState;

    public String getState() {
        return mState;
    }

    public static class Builder {
        private final KwaiAuthRequest mRequest = new KwaiAuthRequest();

        public Builder setState(String state) {
            mRequest.mState = state;
            return this;
        }

        /**
         * This and the next three setters drop their argument, unlike the SDK's builder.
         */
        public Builder setRequiredScopes(String scopes) {
            return this;
        }

        public Builder setAuthMode(String authMode) {
            return this;
        }

        public Builder setLoginType(int loginType) {
            return this;
        }

        public Builder setPlatformArray(String[] platforms) {
            return this;
        }

        public KwaiAuthRequest build() {
            return mRequest;
        }
    }
}
