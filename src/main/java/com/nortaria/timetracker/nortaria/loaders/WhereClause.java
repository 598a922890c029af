/*
 * Builds an SQL where clause from a Bundle. Each key with a nonzero long value adds "field =?" for
 * the matching fields entry, joined by AND, and puts its value in values. Absent or zero keys are
 * left out, and if none remain the clause is empty. Example: keys {a,b} with a=5 and b=0 gives one
 * condition on fields[0] and values starting {"5"}.
 */
package com.nortaria.timetracker.nortaria.loaders;

import android.os.Bundle;

public class WhereClause {
    private String clause;
    private int argCount = 0;
    private Bundle args;
    private String[] values;

    public WhereClause(Bundle bundle, String[] keys, String[] fields, int extantClauseCount) {
        this.args = bundle;
        for (int i = 0; i < keys.length; i++) {
            if (!isMissing(keys[i])) {
                argCount++;
            }
        }

        clause = "";
        // The extantClauseCount extra trailing slots stay null for the caller's own arguments.
        values = new String[argCount + extantClauseCount];

        if (argCount > 0) {
            clause = " where ";
            int added = 0;
            for (int i = 0; i < keys.length; i++) {
                if (!isMissing(keys[i])) {
                    clause = clause + " " + fields[i] + " =? ";
                    if (added + 1 != argCount)
                        clause = clause + " AND ";
                    values[added] = Long.toString(args.getLong(keys[i]));
                    added++;
                }
            }
        }


    }

    private boolean isMissing(String name) {
        long v = args.getLong(name);
        // Bundle.getLong returns 0 for an absent key, so a missing key and a stored 0 are treated
        // alike.
        return v == 0;
    }

    public String getClause() { return clause; }
    public String[] getValues() { return values; }

}
