/*
 * Drives SHealthObj and ShareUtils directly. SHealthObj connects to the health data store, pushes
 * the two temperatures put into the app database, and then deletes everything it stored.
 * readTemperatures reads back the store's contents to check values and comments. ShareUtils hands
 * a text and a bitmap to the mail chooser. The test unwraps the chooser's inner intent to check
 * the text, subject, content URI authority and MIME type.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.shealth.SHealthObj;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.ShareUtils;
import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 25 and 26: the public calls no screen reaches yet. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void healthStoreGetsTheStoredTemperaturesAndLosesThemOnDeleteAll() {
        Host host = new Host();
        MainActivity activity = host.launch();
        host.agreeToLicence();
        // Records go straight into the database the activity uses, so SHealthObj below reads them
        // from the same database.
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(activity).openDb());
        dao.insertMedicalRecord(record(1_700_000_000_000L, 37.25, "after bath"));
        dao.insertMedicalRecord(record(1_700_000_600_000L, 38.5, null));

        final List<String> events = new ArrayList<>();
        SHealthObj health = new SHealthObj(activity, DbHelper.getDbHelper(activity).openDb(), new SHealthObj.customListener() {
            public void onPermissionsAcquired() { events.add("acquired"); }
            public void onPermissionsDenied() { events.add("denied"); }
            public void unknownError() { events.add("error"); }
        });
        // connect reports through the listener. After the settle, exactly one "acquired" event has
        // arrived, with no denial or error.
        health.connect();
        host.settle(200);
        assertEquals("[acquired]", events.toString());

        final List<Boolean> inserted = new ArrayList<>();
        // The callback fires once per record, so two records give two true results.
        health.insertRecords((result, id) -> inserted.add(result));
        host.settle(200);
        assertEquals(2, health.getTotalCount());
        assertEquals("[true, true]", inserted.toString());

        // Keyed by start time, which record() sets equal to the measure time. The note travels as
        // the entry's comment.
        Map<Long, HealthData> stored = readTemperatures(activity);
        // Compared as floats with a 0.001 tolerance, because the store returns a float for the
        // double that was inserted.
        assertEquals(37.25f, stored.get(1_700_000_000_000L).getFloat(HealthConstants.BodyTemperature.TEMPERATURE), 0.001f);
        assertEquals("after bath", stored.get(1_700_000_000_000L).getString("comment"));
        assertEquals(38.5f, stored.get(1_700_000_600_000L).getFloat(HealthConstants.BodyTemperature.TEMPERATURE), 0.001f);

        // The result is ignored; the empty read below is the check.
        health.deleteAllRecords(result -> { });
        host.settle(200);
        assertTrue(readTemperatures(activity).isEmpty());
        health.disconnect();
    }

    @Test
    public void chartPictureAndTextGoToTheMailChooser() {
        Host host = new Host();
        MainActivity activity = host.launch();
        host.agreeToLicence();

        assertTrue(ShareUtils.sendTextToMail(activity, "Temperatures", "37.2 at 10:00"));
        // The chooser wraps the mail intent in EXTRA_INTENT, so the text and subject are read from
        // that inner intent.
        Intent text = host.takeHostRequest(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("37.2 at 10:00", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Temperatures", text.getStringExtra(Intent.EXTRA_SUBJECT));

        Bitmap chart = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // The bitmap reaches the mail intent as an EXTRA_STREAM URI under the app's file provider
        // authority, typed image/png.
        assertTrue(ShareUtils.sendBmpToMail(activity, chart, "chart.png"));
        Intent picture = host.takeHostRequest(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = picture.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cyrobex.tdlink.bm.fileprovider", uri.getAuthority());
        assertEquals("image/png", picture.getType());
    }

    /**
     * Builds a record with equal measure and start times. Measurement type 60 is passed on as it
     * is.
     */
    private static MedicalRecord record(long time, double celsius, String note) {
        MedicalRecord r = new MedicalRecord();
        r.setMeasurementType(60);
        r.setMeasureDateTime(time);
        r.setStartDateTime(time);
        r.setValue1(celsius);
        r.setContent(note);
        return r;
    }

    /**
     * Reads every body temperature in the store through a new store and resolver; await blocks
     * until the result is in. If two entries share a start time, the later one replaces the
     * earlier in the map.
     */
    private static Map<Long, HealthData> readTemperatures(MainActivity activity) {
        HealthDataStore store = new HealthDataStore(activity, null);
        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE).build();
        Map<Long, HealthData> byTime = new HashMap<>();
        for (HealthData d : new HealthDataResolver(store, null).read(request).await()) {
            byTime.put(d.getLong(HealthConstants.Common.START_TIME), d);
        }
        return byTime;
    }
}
