package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.bbh;

@bbh
public class NativeAdMapper {
    private View mMediaView;
    protected View mAdChoicesContent;
    protected boolean mOverrideClickHandling;
    /**
     * mExtras starts as an empty Bundle, so getExtras() returns non-null until setExtras stores
     * another reference, which may be null.
     */
    protected Bundle mExtras = new Bundle();
    protected boolean mOverrideImpressionRecording;
    private com.google.android.gms.ads.VideoController mVideoController;
    private boolean mHasVideoContent;

    public final void setVideoController(com.google.android.gms.ads.VideoController value) {
        mVideoController = value;
    }

    public final void setExtras(Bundle bundle) {
        mExtras = bundle;
    }

    public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        mOverrideImpressionRecording = overrideImpressionRecording;
    }

    public final boolean getOverrideImpressionRecording() {
        return mOverrideImpressionRecording;
    }

    public final void setOverrideClickHandling(boolean overrideClickHandling) {
        mOverrideClickHandling = overrideClickHandling;
    }

    public final boolean getOverrideClickHandling() {
        return mOverrideClickHandling;
    }

    public final Bundle getExtras() {
        return mExtras;
    }

    public void setHasVideoContent(boolean hasVideoContent) {
        mHasVideoContent = hasVideoContent;
    }

    public View getAdChoicesContent() {
        return mAdChoicesContent;
    }

    /**
     * This sets the field returned by getMediaView(), not the one returned by
     * getAdChoicesContent().
     */
    public void setMediaView(View view) {
        mMediaView = view;
    }

    /**
     * handleClick, recordImpression, trackView and untrackView do nothing here; only overriding
     * gives them behavior.
     */
    public void handleClick(View view) {}

    public void recordImpression() {}

    public void trackView(View view) {}

    public void untrackView(View view) {}

    public final View getMediaView() {
        return mMediaView;
    }

    public final com.google.android.gms.ads.VideoController getVideoController() {
        return mVideoController;
    }

    public boolean hasVideoContent() {
        return mHasVideoContent;
    }
}
