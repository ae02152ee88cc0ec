/*
 * Stand-in for the Google AdMob SDK, which no package registry serves: a plain banner that lets the
 * app's ad code run. It shows the keywords of the last request and always "receives" an ad.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
