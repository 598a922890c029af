package com.nortaria.timetracker.nortaria.attachments;

import android.support.v4.app.DialogFragment;

/**
 * Implementations receive one result object, named file, per call.
 */
public interface AttachmentCallback {
    public void onResult(DialogFragment file);
}
