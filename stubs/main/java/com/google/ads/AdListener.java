/*
 * Stand-in for the Google AdMob SDK, which no package registry serves: a plain banner that lets the
 * app's ad code run. It shows the keywords of the last request and always "receives" an ad.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
