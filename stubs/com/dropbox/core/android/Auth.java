// Stand-in for the Dropbox Core SDK (com.dropbox.core.android.Auth): Dropbox's servers and sign-in
// cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sign-in: startOAuth2Authentication opens AuthActivity, which issues a local token; after the
 * caller's activity resumes, getOAuth2Token hands that token over once.
 */
public class Auth {
    public static void startOAuth2Authentication(Context context, String appKey) {
        if (appKey == null || appKey.isEmpty())
            throw new IllegalArgumentException("'appKey' can't be null or empty");

        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_APP_KEY, appKey);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The token of the last completed sign-in, or null; a token is returned only once. */
    public static String getOAuth2Token() {
        String token = AuthActivity.result;
        AuthActivity.result = null;
        return token;
    }
}
