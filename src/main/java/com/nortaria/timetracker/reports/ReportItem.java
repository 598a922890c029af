/*
 * Named report entry that holds only the name shown in the reports list.
 */
package com.nortaria.timetracker.reports;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class ReportItem extends NamedEntry {
    public ReportItem(String name) {
        this.name = name;
    }
}
