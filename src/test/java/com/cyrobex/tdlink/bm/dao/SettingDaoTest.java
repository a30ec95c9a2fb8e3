/*
 * Checks, under Robolectric's simulated Android, that a freshly opened app database already holds
 * nine seeded settings, and that after a setting is changed and saved through updateSetting, its
 * integer value is stored while its string value reads back as null even though one was set.
 */
package com.cyrobex.tdlink.bm.dao;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.bm.model.Setting;
import com.cyrobex.tdlink.bm.util.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingDaoTest {

    @Test
    public void newDatabaseIsSeededAndUpdatesOnlyTheTypedColumn() {
        SQLiteDatabase db = DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb();
        SettingDao dao = new SettingDao(db);
        Map<String, Setting> byName = new HashMap<String, Setting>();
        for (Setting s : dao.findAllSetting()) {
            byName.put(s.getConfName(), s);
        }
        // Because the settings are keyed by name, a repeated name would leave fewer than nine
        // entries, so this check also expects the nine seeded names to be distinct.
        assertEquals(9, byName.size());
        assertEquals(170, byName.get("HEIGHT").getConfIntValue());
        assertEquals("0", byName.get("GENDER_TYPE").getConfStrValue());

        Setting height = byName.get("HEIGHT");
        height.setConfIntValue(181);
        // Setting a string as well lets the null check below show that updateSetting does not
        // store the string for HEIGHT.
        height.setConfStrValue("ignored");
        List<Setting> changes = new ArrayList<Setting>();
        changes.add(height);
        dao.updateSetting(changes);
        for (Setting s : dao.findAllSetting()) {
            if ("HEIGHT".equals(s.getConfName())) {
                assertEquals(181, s.getConfIntValue());
                assertEquals(null, s.getConfStrValue());
            }
        }
    }
}
