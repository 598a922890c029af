package com.nortaria.timetracker;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class OweRemoteViewsService extends RemoteViewsService
{
    /**
     * Each widget list gets a factory built from the intent given to setRemoteAdapter.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        // здесь разбираем intent и сами параметры выборки и т.п.
        return new OweViewsFactory(this.getApplicationContext(), intent);
    }
}
