/*
 * Loads every row of tele_health_system_url into TeleHealthSystemUrl objects, each holding a site
 * name, a URL, an encryption flag and a key blob.
 */
package com.cyrobex.tdlink.bm.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.bm.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

public class TeleHealthSystemURLDao extends AbstractDao {

    public TeleHealthSystemURLDao(SQLiteDatabase db) {
        super(db, "tele_health_system_url");
    }

    /**
     * Find telehealth system information.
     * @return - Retrieved telehealth system information list.
     */
    public List<TeleHealthSystemUrl> findTeleHealthInfo() {

        List<String> cols = new ArrayList<String>();
        cols.add("_id");
        cols.add("site_name");
        cols.add("url");
        cols.add("encryption");
        cols.add("encryption_key");

        String queryCols = convertColumns(cols);

        StringBuilder query = new StringBuilder();
        query.append(" SELECT " + queryCols);
        query.append(" FROM tele_health_system_url");
        query.append(" WHERE 1 = 1 ");

        // No arguments are bound and no ORDER BY is given, so rows come back in whatever order
        // SQLite returns them.
        Cursor cursor = findByRawQuery(query.toString(), null);

        List<TeleHealthSystemUrl> systemUrls = new ArrayList<TeleHealthSystemUrl>();
        while (cursor.moveToNext()) {
            TeleHealthSystemUrl url = new TeleHealthSystemUrl();

            url.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            url.setSiteName(cursor.getString(cursor.getColumnIndexOrThrow("site_name")));
            url.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));

            int encryption = cursor.getInt(cursor.getColumnIndexOrThrow("encryption"));
            // The flag is true only for a stored 1; 0 or any other number gives false.
            url.setEncryption(encryption == 1 ? true : false);

            // The key is read as raw bytes whether or not the flag is set.
            url.setEncryptionKey(cursor.getBlob(cursor.getColumnIndexOrThrow("encryption_key")));

            systemUrls.add(url);
        }
        // Closed here because every value has already been moved into the list.
        cursor.close();

        return systemUrls;
    }
}
