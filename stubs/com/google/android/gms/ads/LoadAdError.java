/* Stand-in for Google Mobile Ads' LoadAdError. The stand-in never fails to load, so none is made. */
package com.google.android.gms.ads;

public final class LoadAdError {
    private LoadAdError() {}
}
