/*
 * Stand-in for Google Play services, which no package registry serves: sign-in is not rebuilt.
 * Play services always count as available, the account picker is the system one, and a token is
 * made from the account name.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        // Any nonzero code counts as recoverable here, while Play services treats only some codes
        // as recoverable.
        return errorCode != 0;
    }
}
