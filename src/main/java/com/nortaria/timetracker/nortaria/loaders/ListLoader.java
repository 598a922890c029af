package com.nortaria.timetracker.nortaria.loaders;

import android.content.Context;

import java.util.List;

/**
 * Loader for list results. Replaced or released lists are cleared in place, so consumers must not
 * hold on to an older list.
 */
public abstract class ListLoader<E extends List<?>> extends android.support.v4.content.AsyncTaskLoader {
    protected E data = null;

    public ListLoader(Context context) {
        super(context);
    }

    @Override
    public void onCanceled(Object data) {
        releaseData((E) (List) data);
    }

    public void setData(E data) {

        // When isReset() is true, the incoming list is emptied and discarded instead of stored.
        if (isReset()) {
            clearList(data);
            return;
        }

        E oldData = this.data;
        this.data = data;

        if (isStarted())
            super.deliverResult(data);

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data && oldData.size() > 0) {
            clearList(oldData);
        }

    }

    @Override
    public void deliverResult(Object data) {
        setData((E) (List) data);
    }

    public void releaseData(E data) {
        if (data != null && data.size() > 0) {
            clearList(data);
        }
    }

    protected void clearList(E list) {
        if (list != null && list.size() > 0) {
            list.clear();
        }
    }


    @Override
    public Object loadInBackground() {
        return getData();
    }

    @Override
    protected void onStartLoading() {
        // Deliver any previously loaded data immediately.
        if (data != null) {
            // Runs through setData, so delivery follows the same started check as a fresh result.
            setData(data);
        }

        // Force a new load if the content changed or no data is loaded yet.
        if (takeContentChanged() || data == null || data.size() == 0) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // The Loader is in a stopped state, so we should attempt to cancel the
        // current load (if there is one).
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        super.onReset();
        onStopLoading();

        // Release the current data.
        if (data != null && data.size() > 0)
            clearList(data);

        data = null;
    }

    abstract protected E createList();

    public E getData() {
        // Builds a new list through createList each call instead of returning the cached field;
        // loadInBackground() returns that new list.
        return createList();
    }

}
