/*
 * Plain holder pairing an id with a display name; both are set together through setIdAndName.
 */
package com.nortaria.timetracker.nortaria;

public class NamedEntry {
    protected String name;
    protected long id;

    public void setIdAndName(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public long getId() {
        return this.id;
    }
}
