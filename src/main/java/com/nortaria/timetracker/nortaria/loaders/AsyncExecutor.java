package com.nortaria.timetracker.nortaria.loaders;

import android.os.AsyncTask;
import android.support.v4.content.c;

/**
 * Runs a DbOperation on an AsyncTask and afterwards optionally calls x() on the loader.
 */
public abstract class AsyncExecutor<T> {

    // Whether the loader is notified once the operation has finished.
    private static boolean notifyOnFinish = true;

    public void execute2(DbOperation operation, c loader, boolean notify) {
        // The flag is static and is read in onPostExecute. The value from the latest execute2 call
        // therefore applies to every task that finishes after it.
        AsyncExecutor.notifyOnFinish = notify;
        // With a null loader the operation is not run at all.
        if (loader != null) {
            new ExecuteTask(loader).execute(operation);
        }
    }

    private class ExecuteTask extends AsyncExecutor.BaseTask<DbOperation, Void, Void> {
        ExecuteTask(c<?> loader) { super(loader); }

        protected Void run(DbOperation... operations) {
            // Only the first operation runs, and it must be non-null.
            operations[0].execute3();
            return null;
        }

        @Override
        protected Void doInBackground(DbOperation... operations) {
            return run(operations);
        }
    }

    private static abstract class BaseTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
        private c<?> loader = null;
        public BaseTask(c<?> loader) { this.loader = loader; }

        @Override
        protected void onPostExecute(T3 aVoid) {
            if (loader != null && AsyncExecutor.notifyOnFinish)
                loader.x();
        }

    }

}
