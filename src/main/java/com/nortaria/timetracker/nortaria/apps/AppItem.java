/*
 * Holds one entry of the app list for AppsAdapter: the display name in NamedEntry's name, a
 * description, an icon drawable name and a link.
 */
package com.nortaria.timetracker.nortaria.apps;

import com.nortaria.timetracker.nortaria.NamedEntry;

public class AppItem extends NamedEntry{

    private String description;
    private String iconName;
    private String link;
    /**
     * Decides how AppsAdapter opens the link: true treats it as a full URL, false as a package id
     * appended to a store details address.
     */
    private boolean external;

    public AppItem(String name, String description, String iconRes, String link, boolean external){

        this.name = name;
        this.description = description;
        this.iconName = iconRes;
        this.link = link;
        this.external = external;
    }

    public String getDescription(){
        return description;
    }

    public String getIconName(){
        return iconName;
    }

    public String getLink() {return link; }

    public boolean isExternal() {
        return external;
    }
}
