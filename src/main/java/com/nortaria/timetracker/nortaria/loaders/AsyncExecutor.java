package com.nortaria.timetracker.nortaria.loaders;

import android.os.AsyncTask;
import android.support.v4.content.Loader;

/**
 * Runs a DbOperation on an AsyncTask and afterwards optionally calls onContentChanged() on the loader.
 */
public abstract class AsyncExecutor<T> {

    // Whether the loader is notified once the operation has finished.
    private static boolean notifyOnFinish = true;

    public void execute(DbOperation operation, Loader loader, boolean notify) {
        // The flag is static; each task takes its value when it is created, here, and reads that
        // copy in onPostExecute.
        AsyncExecutor.notifyOnFinish = notify;
        // With a null loader the operation is not run at all.
        if (loader != null) {
            new ExecuteTask(loader).execute(operation);
        }
    }

    private class ExecuteTask extends AsyncExecutor.BaseTask<DbOperation, Void, Void> {
        ExecuteTask(Loader<?> loader) { super(loader); }

        protected Void run(DbOperation... operations) {
            // Only the first operation runs, and it must be non-null.
            operations[0].execute();
            return null;
        }

        @Override
        protected Void doInBackground(DbOperation... operations) {
            return run(operations);
        }
    }

    private static abstract class BaseTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
        private Loader<?> loader = null;
        private final boolean notify = AsyncExecutor.notifyOnFinish;
        public BaseTask(Loader<?> loader) { this.loader = loader; }

        @Override
        protected void onPostExecute(T3 aVoid) {
            if (loader != null && notify)
                loader.onContentChanged();
        }

    }

}
