// Stand-in for the Dropbox Core SDK (com.dropbox.core.DbxRequestConfig): Dropbox's servers and
// sign-in cannot be reached here, so the SDK surface the app calls is rebuilt under its real names.
package com.dropbox.core;

/**
 * The app name and locale a client sends with its requests. The local stand-in server needs
 * neither, so they are only kept.
 */
public class DbxRequestConfig {
    private final String clientIdentifier;
    private final String userLocale;

    public DbxRequestConfig(String clientIdentifier, String userLocale) {
        this.clientIdentifier = clientIdentifier;
        this.userLocale = userLocale;
    }
}
