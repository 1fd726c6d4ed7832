/* Stand-in for Google Mobile Ads' AdListener: the ad's callbacks, each doing nothing by default. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdClosed() {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdImpression() {}
}
