/*
 * Stand-in for Google's ad service (com.google.android.gms:play-services-ads), which no registry
 * here serves and which is not rebuilt: a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
