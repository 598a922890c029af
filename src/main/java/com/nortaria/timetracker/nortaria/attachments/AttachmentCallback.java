package com.nortaria.timetracker.nortaria.attachments;

import android.support.v4.app.f;

/**
 * Implementations receive one result object, named file, per call.
 */
public interface AttachmentCallback {
    public void onResult(f file);
}
