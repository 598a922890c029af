package com.nortaria.timetracker.nortaria.backups;

import android.database.Cursor;
import android.os.Environment;
import com.nortaria.timetracker.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class T13ExploreTest {
    @Test
    public void explore() {
        System.out.println("XX data=" + Environment.getDataDirectory());
        System.out.println("XX ext=" + Environment.getExternalStorageDirectory() + " w=" + Environment.getExternalStorageDirectory().canWrite());
        System.out.println("XX dbpath=" + App.getAppContext().getDatabasePath("timetracker.db"));
        Cursor c = App.openDatabase().rawQuery("PRAGMA journal_mode", null);
        c.moveToFirst();
        System.out.println("XX journal=" + c.getString(0));
        c.close();
    }
}
