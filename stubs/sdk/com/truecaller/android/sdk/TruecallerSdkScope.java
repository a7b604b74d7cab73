// Stand-in for the Truecaller SDK's TruecallerSdkScope, which no registry serves. Called members only: the builder
// the login screen configures. The options are accepted and unused, as the stand-in SDK is never usable.
package com.truecaller.android.sdk;

import android.content.Context;

public class TruecallerSdkScope {

    public static class Builder {
        public Builder(Context context, ITrueCallback callback) {
        }

        public Builder consentMode(int mode) {
            return this;
        }

        public Builder loginTextPrefix(int prefix) {
            return this;
        }

        public Builder loginTextSuffix(int suffix) {
            return this;
        }

        public Builder ctaTextPrefix(int prefix) {
            return this;
        }

        public Builder buttonShapeOptions(int options) {
            return this;
        }

        public Builder footerType(int type) {
            return this;
        }

        public Builder consentTitleOption(int option) {
            return this;
        }

        public Builder sdkOptions(int options) {
            return this;
        }

        public TruecallerSdkScope build() {
            return new TruecallerSdkScope();
        }
    }
}
