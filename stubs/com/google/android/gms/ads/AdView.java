// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no
// registry here serves. The ad service is not rebuilt: this only lets the app's code run.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** The banner: an empty view of the ad's size, as no ad network is reachable. */
public class AdView extends View {

    public AdSize adSize;
    public String adUnitId;
    public AdRequest adRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Takes the size of its ad, as a banner does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }

    public void loadAd(AdRequest request) {
        this.adRequest = request;
    }
}
