package com.nortaria.timetracker.nortaria.attachments;

import android.support.v4.app.DialogFragment;

/**
 * Implementations receive the dialog that produced the result, one per call.
 */
public interface AttachmentCallback {
    public void onResult(DialogFragment dialog);
}
