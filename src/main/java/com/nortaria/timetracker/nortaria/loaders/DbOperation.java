/*
 * A single database action that AsyncExecutor runs off the UI thread.
 */
package com.nortaria.timetracker.nortaria.loaders;

public interface DbOperation {
    void execute();
}
