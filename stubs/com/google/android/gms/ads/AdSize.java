/* Stand-in for Google Mobile Ads' AdSize: a banner's width and height in dp. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private static final int BANNER_HEIGHT = 50;

    private final int _width;
    private final int _height;

    private AdSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() { return _width; }
    public int getHeight() { return _height; }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }
}
