/*
 * Client value with a display name and a photo location, built with or without a stored id. The
 * name and id are fields inherited from NamedEntry.
 */
package com.nortaria.timetracker.clients;

import android.net.Uri;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class Client extends NamedEntry
{
    /**
     * Holds whatever the caller passed, possibly null. ClientAdapter treats null as "no photo" and
     * shows the default icon.
     */
    private Uri     photoUri;

    public Client(String aName, Uri aPhotoUri)
    {
        this.name = aName;
        this.photoUri = aPhotoUri;
    }

    public Client(String aName, Uri aPhotoUri, long entryId)
    {
        this.name = aName;
        this.photoUri = aPhotoUri;
        this.id = entryId;
    }

    public Uri getPhotoUri()
    {
        return this.photoUri;
    }
}
