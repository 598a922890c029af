/*
 * Hands each widget list a TrackerWidgetViewsFactory built on the application context and the
 * binding intent.
 */
package com.nortaria.timetracker;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TrackerRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
         return (new TrackerWidgetViewsFactory(this.getApplicationContext(), intent));
    }
}
