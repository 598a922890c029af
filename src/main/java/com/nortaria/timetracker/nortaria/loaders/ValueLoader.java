/*
 * Caches the last delivered value and hands it back on each start. A fresh load is forced only
 * while no non-null value is cached. Subclasses supply loadInBackground.
 */
package com.nortaria.timetracker.nortaria.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class ValueLoader<T> extends AsyncTaskLoader<T> {
    private T result = null;

    public ValueLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T r) {
        this.result = r;

        if (isStarted()) {
            super.deliverResult(r);
        }
    }
    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }
}
