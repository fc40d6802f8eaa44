// Stand-in for Google Mobile Ads' ad request, which no registry here serves.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * Device id ignored.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
