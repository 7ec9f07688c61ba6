// A stand-in for the ad SDK's ad request, which isn't rebuilt.
package com.google.android.gms.ads;

/**
 * A stand-in for the ad SDK's request: the app builds one before loading an ad. It carries
 * nothing; no ad network is reached.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
