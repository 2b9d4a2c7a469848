package com.jalvimex.act;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jalvimex.AppFlow;
import com.jalvimex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActSincronizzaTest {

    private static int rows(ActHome home, int id) {
        ListView list = (ListView) home.findViewById(id);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void firstSynchronisationFillsCalendarAndArchive() throws Exception {
        ActHome home = AppFlow.loginAndSync();
        String db = PreferenceManager.getDefaultSharedPreferences(home).getString("_db_path", "");
        assertTrue(new File(db).isFile());
        AppFlow.until(() -> rows(home, R.id.lv_calendario) > 1 && rows(home, R.id.listview) > 0);
    }
}
