/*
 * Stand-in for the Google AdMob SDK, which no package registry serves: a plain banner that lets the
 * app's ad code run. It shows the keywords of the last request and always "receives" an ad.
 */
package com.google.ads;

import com.google.ads.mediation.admob.AdMobAdapterExtras;

import java.util.Set;

public class AdRequest {
    public static final String TEST_EMULATOR = "emulator";

    public enum ErrorCode { NO_FILL }

    Set<String> Keywords;

    /**
     * The device is ignored here; AdMob adds it to its test devices.
     */
    public AdRequest addTestDevice(String device) {
        return this;
    }

    public AdRequest setNetworkExtras(AdMobAdapterExtras extras) {
        return this;
    }

    public AdRequest setKeywords(Set<String> keywords) {
        Keywords = keywords;
        return this;
    }
}
