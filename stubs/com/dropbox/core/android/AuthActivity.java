// Stand-in for the Dropbox Core SDK (com.dropbox.core.android.AuthActivity): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Started by Auth.startOAuth2Authentication. There is no Dropbox sign-in page to show, so it
 * signs in at once: it issues a new random token, records it as valid for the local Dropbox space
 * (see com.dropbox.core.v2.files.DbxUserFilesRequests), leaves it for Auth.getOAuth2Token and
 * closes.
 */
public class AuthActivity extends Activity {
    static final String EXTRA_APP_KEY = "com.dropbox.core.android.APP_KEY";
    // Shared with com.dropbox.core.v2.files.DbxUserFilesRequests, which checks tokens against it.
    private static final String TOKEN_PREFS = "com.dropbox.core.stand-in";
    private static final String TOKEN_KEY = "tokens";

    /** The token of the last sign-in, until Auth.getOAuth2Token takes it. */
    static String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && getIntent().getStringExtra(EXTRA_APP_KEY) != null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder token = new StringBuilder("local.");
            for (byte b : bytes)
                token.append(String.format("%02x", b & 0xff));

            SharedPreferences prefs = getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE);
            Set<String> tokens = new HashSet<>(prefs.getStringSet(TOKEN_KEY, new HashSet<String>()));
            tokens.add(token.toString());
            prefs.edit().putStringSet(TOKEN_KEY, tokens).commit();

            result = token.toString();
        }
        finish();
    }
}
