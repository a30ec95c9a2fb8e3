/*
 * Runs the account sync against the server set up by TeleHealthSession. The first test seeds
 * readings on the server at 1, 3 and 10 days back, logs in through the upload screen, and waits
 * for the sync to store the recent ones. The second starts an upload twice while the upload
 * service is marked bound, then counts the receivers for the upload-finished action. The third
 * checks how MeterUtils matches registered meters by account and id.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.MeterUtils;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;


/** Job 24, the automatic sync, against the stand-in server; a JVM of its own, apart from the other account steps (an earlier test's sync thread keeps running). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SyncTest extends TeleHealthSession {

    /** Job 24: after logging in, the automatic sync brings the server's readings of the last 7 days into the database. */
    @Test
    public void syncDownloadsLastWeek() {
        long now = System.currentTimeMillis();
        // Three server readings, at 1 day, 3 days plus 2 hours, and 10 days old. Only the first
        // two fall within the last 7 days.
        server.addRecord("amy", new Date(now - DAY), PCLinkLibraryEnum.MeasurementType.Ear.getValue(), 36.6f);
        server.addRecord("amy", new Date(now - 3 * DAY - 7200000), PCLinkLibraryEnum.MeasurementType.Ear.getValue(), 38.1f);
        server.addRecord("amy", new Date(now - 10 * DAY), PCLinkLibraryEnum.MeasurementType.Ear.getValue(), 39.0f);
        start();
        View upload = openUpload().getView();
        typeServerUrl(upload);
        logIn(upload, "amy", "secret1");
        // Logging in turns the sync switch on, which starts the automatic sync.
        assertTrue(((Switch) upload.findViewById(R.id.sw_sync)).isChecked());
        upload.findViewById(R.id.ib_back).performClick();

        // The wait below ends when at least two records are stored and no round is still syncing.
        // The 75 s limit covers the first round and the next one.
        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(host.app).openDb());
        // The sync service asks for a round at once and then about every 60 s.
        host.until("the download", 75000, () -> dao.findMedicalRecordByMeasureType("", false).size() >= 2
                && !host.main().mSyncHandler.service.dataSyncing());
        // Stored as the server sent them: 36.6f * 100 in float arithmetic is 3659.9998, which must not become 36.59.
        List<Double> values = new ArrayList<>();
        for (MedicalRecord record : dao.findMedicalRecordByMeasureType("", false)) {
            values.add(record.getValue1());
        }
        Collections.sort(values);
        // The 10-day reading never arrives, and the other two keep their server values exactly.
        assertEquals(Arrays.asList(36.6, 38.1), values);
    }

    /** Job 24: the sync starts an upload again while the upload service is still bound; one upload receiver stays. */
    @Test
    public void uploadStartedAgainKeepsOneReceiver() {
        host.launch();
        host.agreeToLicence();
        com.cyrobex.tdlink.bm.handlers.SyncHandler sync = new com.cyrobex.tdlink.bm.handlers.SyncHandler(host.main());
        // Marks the upload service as bound before both calls.
        UploadRecordService.sBound = true;
        sync.onStartUpload();
        sync.onStartUpload();
        // Counts every registered receiver listening for FINISH_UPLOAD. The second onStartUpload
        // must not add one.
        assertEquals(1, org.robolectric.Shadows.shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.cyrobex.tdlink.bm.FINISH_UPLOAD")).count());
    }

    /** Job 24: registered meters are matched by whole account and meter id, so a shorter id or an account whose name ends another's is its own. */
    @Test
    public void registeredMetersMatchWholeEntries() {
        start();
        MeterUtils meters = new MeterUtils(host.main(), SettingService.newInstance(DbHelper.getDbHelper(host.app).openDb(), false));
        // "tamy" ends with "amy" and "10350001" begins with "1035", so a substring match would mix
        // the two entries.
        assertTrue(meters.addRegisteredMeters("tamy", "10350001", "1"));
        assertTrue(meters.addRegisteredMeters("amy", "1035", "1"));
        // Each entry reads as "-", the meter id and a newline; amy has only 1035.
        assertEquals("-1035\n", meters.getRegisteredMeters("amy"));
        meters.clearRegisteredMeters("amy");
        assertEquals("", meters.getRegisteredMeters("amy"));
        // Clearing amy leaves tamy's entry in place.
        assertEquals("-10350001\n", meters.getRegisteredMeters("tamy"));
    }
}
