/*
 * Links a meter and takes it out of range. After logging in, it brings the meter back with two
 * stored readings and waits for the sync to register the meter and upload both.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;


/** Job 24 while a meter is measuring, against the stand-in server; a JVM of its own (see SyncTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SyncWhileMeasuringTest extends TeleHealthSession {

    /**
     * Job 24 while a meter is measuring: the sync after its import also registers the meter (Q0004, A0002) and
     * uploads the imported readings.
     */
    @Test
    public void syncWhileMeasuringRegistersMeterAndUploads() {
        UserFlows.standInMeter(host);
        // The first connection of a newly paired meter clears it.
        MainActivity a = UserFlows.linkedMeter(host);
        // Out of range, so the readings added below wait on the meter and are imported at the next
        // connection.
        SimulatedThermometer.leaveRange();
        host.settle(300);

        View upload = openUpload().getView();
        typeServerUrl(upload);
        logIn(upload, "amy", "secret1");
        // The readings are 20 and 10 minutes old; the server lists them oldest first.
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 1200000), 37.4);
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 600000), 38.6);
        SimulatedThermometer.comeInRange();
        // Also waits for the main activity to be back on top.
        host.until("the upload", 75000, () -> server.getRecords("amy").size() == 2 && host.top() == a);
        assertEquals(List.of("1035000001"), server.getMeters("amy"));
        assertEquals("37.4", server.getRecords("amy").get(0).get("Value1"));
        assertEquals("38.6", server.getRecords("amy").get(1).get("Value1"));
        // After the upload, no record is left marked as not uploaded.
        assertEquals(0, new MedicalRecordDao(DbHelper.getDbHelper(host.app).openDb()).findNotUploadedMedicalRecord(false).size());
    }
}
