/*
 * Stand-in for Google Mobile Ads' AdView, which no registry here serves: no ad is fetched. It is a
 * banner-sized placeholder, a solid colour with the word "Ad", and tells its listener it loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize _adSize = null;
    private AdListener _adListener = null;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) { _adSize = adSize; }

    public void setAdListener(AdListener listener) { _adListener = listener; }

    public void loadAd(AdRequest request) {
        if (_adListener != null) _adListener.onAdLoaded();
    }

    public void pause() {}

    public void resume() {}

    public void destroy() { _adListener = null; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(_adSize.getWidth() * density), Math.round(_adSize.getHeight() * density));
    }
}
