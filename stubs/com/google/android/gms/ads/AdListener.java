/*
 * Stand-in for Google's ad service (com.google.android.gms:play-services-ads), which no registry
 * here serves and which is not rebuilt: the callbacks that the screens override.
 */
package com.google.android.gms.ads;

/**
 * Only two of the SDK listener's callbacks exist here.
 */
public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
