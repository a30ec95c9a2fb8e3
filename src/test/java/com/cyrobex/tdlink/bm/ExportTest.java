/*
 * Puts one reading and one note straight into the database, then exports from settings twice. The
 * first export runs with the records CSV path blocked by a folder, to check the processing dialog
 * still closes. The second runs normally and checks the share chooser's two CSV files. Last, it
 * writes a log entry and checks the shared log is a content URI that holds it.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.model.MedicalRecordNote;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 16: Settings exports the records and notes as CSV files to the share chooser, and sends the log. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void exportSharesBothCsvFilesAndTheLog() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch();
        host.agreeToLicence();
        // Both rows are timed relative to now: the reading one minute ago, the note half a minute
        // ago.
        long now = System.currentTimeMillis();
        MedicalRecord reading = new MedicalRecord();
        reading.setMeasurementType(60);
        reading.setMeasureDateTime(now - 60_000);
        reading.setStartDateTime(now - 60_000);
        reading.setValue1(37.6);
        new MedicalRecordDao(DbHelper.getDbHelper(activity).openDb()).insertMedicalRecord(reading);
        MedicalRecordNote note = new MedicalRecordNote();
        note.setMeasureDateTime(now - 30_000);
        // The number before ";;;" is checked in the notes file against entry 1 of note_type; the
        // text follows the separator.
        note.setContent("1;;;cool bath");
        new MedicalRecordNoteDao(DbHelper.getDbHelper(activity).openDb()).insertMedicalRecordNote(note);

        Fragment record = activity.getRecordFrag();
        record.getView().findViewById(R.id.ib_setting).performClick();
        host.settle(300);
        Fragment setting = record.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        // A records file that cannot be written (a folder stands in its place): the processing dialog still closes.
        File blocked = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "iFora bm_measurement.csv/in the way");
        // mkdirs turns the records file's name into a folder with a child, so the export cannot
        // write the file. The assertion makes sure this setup really happened.
        assertTrue(blocked.mkdirs());
        setting.getView().findViewById(R.id.rl_export).performClick();
        host.settle(300);
        host.until("the processing dialog closed", 10_000,
                () -> record.getChildFragmentManager().findFragmentByTag("FRAGMENT_PROCESS_DIALOG") == null);
        // The child folder is deleted before its parent, because a folder can be deleted only when
        // empty; this frees the path for the second export.
        assertTrue(blocked.delete() && blocked.getParentFile().delete());
        setting.getView().findViewById(R.id.rl_export).performClick();
        host.until("the share chooser", 10_000,
                () -> host.hostRequests.stream().anyMatch(i -> Intent.ACTION_CHOOSER.equals(i.getAction())));

        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = host.takeHostRequest(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The test expects the records file first and the notes file second.
        assertEquals(2, files.size());
        String records = read(activity.getContentResolver().openInputStream(files.get(0)));
        String notes = read(activity.getContentResolver().openInputStream(files.get(1)));
        // Values are written quoted; matching only the start of the field leaves any further
        // digits free.
        assertTrue(records, records.contains("\"37.6"));
        assertTrue(notes, notes.contains("\"cool bath\""));
        // In the notes file, the note's type number appears as its text from note_type.
        assertTrue(notes, notes.contains(activity.getResources().getStringArray(R.array.note_type)[1]));

        // This log entry must appear in the log file shared below.
        ShareUtils.addLog(activity, "ImportMeterRecordService-CommunicationTimeoutException");
        setting.getView().findViewById(R.id.tv_copyright).performClick();
        host.settle(2_100);
        setting.getView().findViewById(R.id.btn_log).performClick();
        Intent log = host.takeHostRequest(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> logFiles = log.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Shared through the app's FileProvider, as a file: URI is refused from Android 7 on.
        assertEquals("content", logFiles.get(0).getScheme());
        String text = read(activity.getContentResolver().openInputStream(logFiles.get(0)));
        assertTrue(text, text.contains("CommunicationTimeoutException"));
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            // The whole stream is read as UTF-8 and closed by the try block, even on failure.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
