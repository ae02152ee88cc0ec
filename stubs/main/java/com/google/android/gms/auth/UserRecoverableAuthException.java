/*
 * Stand-in for Google Play services, which no package registry serves: sign-in is not rebuilt.
 * Play services always count as available, the account picker is the system one, and a token is
 * made from the account name.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent Recovery;

    public UserRecoverableAuthException(String message, Intent recovery) {
        super(message);
        Recovery = recovery;
    }

    public Intent getIntent() {
        return Recovery;
    }
}
