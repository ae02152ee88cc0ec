/*
 * Stand-in for Google Play services, which no package registry serves: sign-in is not rebuilt.
 * Play services always count as available, the account picker is the system one, and a token is
 * made from the account name.
 */
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    /**
     * A fixed token made from the name; Play services fetches a real one.
     */
    public static String getToken(Context context, String accountName, String scope) {
        return "token-" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
