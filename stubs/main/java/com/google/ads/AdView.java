/*
 * Stand-in for the Google AdMob SDK, which no package registry serves: a plain banner that lets the
 * app's ad code run. It shows the keywords of the last request and always "receives" an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private AdListener Listener;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setBackgroundColor(Color.rgb(255, 235, 59));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        Listener = listener;
    }

    public boolean isRefreshing() {
        return false;
    }

    /**
     * Answers at once with the keywords as text; AdMob loads the ad over the network.
     */
    public void loadAd(AdRequest request) {
        setText(request.Keywords == null ? "Ad" : "Ad: " + String.join(" ", request.Keywords));
        if (Listener != null) {
            Listener.onReceiveAd(this);
        }
    }

    public void stopLoading() {
    }

    public void destroy() {
    }
}
