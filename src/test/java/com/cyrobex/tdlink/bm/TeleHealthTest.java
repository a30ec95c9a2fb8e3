package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.fragment.CreateNew;
import com.cyrobex.tdlink.bm.fragment.ForgetPass;
import com.cyrobex.tdlink.bm.fragment.RecordFragment;
import com.cyrobex.tdlink.bm.fragment.SettingUpload;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.service.ImportService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.connection.SimulatedThermometer;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import telehealth.TeleHealthServer;

/**
 * Tele-health jobs 19-24 against the stand-in server on 127.0.0.1, from Settings > tele-health
 * (ib_setting, rl_upload) with the server typed in as "Other".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeleHealthTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private final TeleHealthServer server = new TeleHealthServer();
    private Host host;

    @Before
    public void setUp() throws Exception {
        server.start(0);
        server.addAccount("amy", "secret1", "amy@example.org");
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 19: the built-in row is offered and chosen by default; "Other" takes a typed URL; both are saved on leaving. */
    @Test
    public void choosesServerFromListOrTypedUrl() {
        start();
        View upload = openUpload().getView();
        TextView wbServer = upload.findViewById(R.id.wb_server);
        assertEquals(DbConst.TELE_HEALTH_SITE_NAMES[0], wbServer.getText().toString());
        typeServerUrl(upload);
        leaveSaving(upload);
        assertEquals(server.getUrl(), pref("TELEHEALTH_URL"));
        assertEquals("true", pref("IS_CUSTOM_TELEHEALTH_URL"));

        upload = openUpload().getView();
        wbServer = upload.findViewById(R.id.wb_server);
        assertEquals(server.getUrl(), wbServer.getText().toString());
        wbServer.performClick();
        List<String> items = pickFromWheel(DbConst.TELE_HEALTH_SITE_NAMES[0]);
        assertEquals(2, items.size());
        assertEquals(DbConst.TELE_HEALTH_SITE_NAMES[0], ((TextView) upload.findViewById(R.id.tv_server)).getText().toString());
        leaveSaving(upload);
        assertEquals(DbConst.TELE_HEALTH_URLS[0], pref("TELEHEALTH_URL"));
        assertEquals("false", pref("IS_CUSTOM_TELEHEALTH_URL"));
    }

    /** Job 20: a wrong password shows the register_err text; the stored account logs in; log out. */
    @Test
    public void logsInAndOut() {
        start();
        View upload = openUpload().getView();
        typeServerUrl(upload);
        logIn(upload, "amy", "wrong");
        String wrongPassword = host.app.getResources().getStringArray(R.array.register_err)[1];
        host.until("the error", 10000, () -> wrongPassword.equals(dialogText()));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.ll_account).getVisibility());
        assertEquals("", pref("USERNAME"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        logIn(upload, "amy", "secret1");
        assertEquals("amy", ((TextView) upload.findViewById(R.id.tv_account2)).getText().toString());
        assertEquals(View.GONE, upload.findViewById(R.id.ll_account).getVisibility());
        assertEquals("amy", pref("USERNAME"));
        assertEquals(server.getUrl(), pref("TELEHEALTH_URL"));

        upload.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        host.settle(200);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.ll_account).getVisibility());
        assertEquals("", pref("USERNAME"));
    }

    /** Job 21: a taken name shows the register_err text; a new one is sent (A0001, A0005) and logged in with. */
    @Test
    public void createsAccountAndLogsIn() {
        start();
        View upload = openUpload().getView();
        typeServerUrl(upload);
        upload.findViewById(R.id.btn_create_new).performClick();
        host.settle(300);
        CreateNew createNew = (CreateNew) host.main().getSupportFragmentManager().findFragmentByTag(CreateNew.TAG);
        View form = createNew.getView();
        type(form, R.id.et_account, "amy");
        type(form, R.id.et_pass, "pw1234");
        type(form, R.id.et_pass_again, "pw1234");
        type(form, R.id.et_email, "bob@example.org");
        form.findViewById(R.id.btn_signup).performClick();
        String exists = host.app.getResources().getStringArray(R.array.register_err)[2];
        host.until("the error", 10000, () -> exists.equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        type(form, R.id.et_account, "bob");
        form.findViewById(R.id.et_birth).performClick();
        host.settle(200);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) createNew.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG")).getDialog();
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        form.findViewById(R.id.wb_gender).performClick();
        pickFromWheel(host.app.getString(R.string.female));
        form.findViewById(R.id.btn_signup).performClick();

        host.until("logged in", 15000, () -> upload.findViewById(R.id.ll_account2).getVisibility() == View.VISIBLE);
        assertTrue(server.hasAccount("bob"));
        assertEquals("pw1234", server.getPassword("bob"));
        assertEquals("bob", ((TextView) upload.findViewById(R.id.tv_account2)).getText().toString());
        assertEquals("bob", pref("USERNAME"));
        assertEquals("1990", pref("BIRTHDAY_YEAR"));
        assertEquals("1", pref("GENDER_TYPE"));
        assertNull(host.main().getSupportFragmentManager().findFragmentByTag(CreateNew.TAG));
    }

    /** Job 22: a wrong e-mail shows the forget_err text; the right one has the server reset the password. */
    @Test
    public void resetsForgottenPassword() {
        start();
        View upload = openUpload().getView();
        typeServerUrl(upload);
        upload.findViewById(R.id.tv_forget).performClick();
        host.settle(300);
        View form = host.main().getSupportFragmentManager().findFragmentByTag(ForgetPass.TAG).getView();
        type(form, R.id.et_account, "amy");
        type(form, R.id.et_email, "other@example.org");
        form.findViewById(R.id.btn_search).performClick();
        String noMatch = host.app.getResources().getStringArray(R.array.forget_err)[1];
        host.until("the error", 10000, () -> noMatch.equals(dialogText()));
        assertEquals("secret1", server.getPassword("amy"));

        type(form, R.id.et_email, "amy@example.org");
        form.findViewById(R.id.btn_search).performClick();
        host.until("the answer", 10000, () -> host.main().getSupportFragmentManager().findFragmentByTag(ForgetPass.TAG) == null);
        assertFalse("secret1".equals(server.getPassword("amy")));
        assertEquals("A new password has been sent to your e-mail", dialogText());
    }

    /** Job 23: stored readings go to the server with their values and are marked uploaded; the last sync time is shown. */
    @Test
    public void uploadsStoredReadings() {
        start();
        View upload = openUpload().getView();
        typeServerUrl(upload);
        logIn(upload, "amy", "secret1");
        upload.findViewById(R.id.ib_back).performClick();
        host.settle(500);

        SQLiteDatabase db = DbHelper.getDbHelper(host.app).openDb();
        ImportService importService = new ImportService(db, false, host.app);
        importService.insertMeterProfile("00:11:22:33:44:55", "TD1035", "1035000001");
        int profileId = importService.findImportMeterProfile("00:11:22:33:44:55", -1).get(0).getId();
        MedicalRecordDao dao = new MedicalRecordDao(db);
        dao.insertMedicalRecord(reading(profileId, System.currentTimeMillis() - 3600000, 36.8));
        dao.insertMedicalRecord(reading(profileId, System.currentTimeMillis() - 1800000, 38.4));

        upload = openUpload().getView();
        upload.findViewById(R.id.btn_sync).performClick();
        host.until("the upload", 15000, () -> server.getRecords("amy").size() == 2 && host.top() == host.main());

        List<String> values = new ArrayList<>();
        for (Map<String, String> record : server.getRecords("amy")) {
            assertEquals("1035000001", record.get("DeviceID"));
            values.add(record.get("Value1"));
        }
        assertEquals(List.of("36.8", "38.4"), values);
        assertEquals(0, dao.findNotUploadedMedicalRecord(false).size());
        String lastSync = host.app.getString(R.string.setting_last_sync);
        assertTrue(((TextView) upload.findViewById(R.id.tv_status)).getText().toString().startsWith(lastSync));
    }

    /** Job 24: after logging in, the automatic sync brings the server's readings of the last 7 days into the database. */
    @Test
    public void syncDownloadsLastWeek() {
        long now = System.currentTimeMillis();
        server.addRecord("amy", new Date(now - DAY), PCLinkLibraryEnum.MeasurementType.Ear.getValue(), 37.4f);
        server.addRecord("amy", new Date(now - 3 * DAY - 7200000), PCLinkLibraryEnum.MeasurementType.Ear.getValue(), 38.1f);
        server.addRecord("amy", new Date(now - 10 * DAY), PCLinkLibraryEnum.MeasurementType.Ear.getValue(), 39.0f);
        start();
        View upload = openUpload().getView();
        typeServerUrl(upload);
        logIn(upload, "amy", "secret1");
        assertTrue(((Switch) upload.findViewById(R.id.sw_sync)).isChecked());
        upload.findViewById(R.id.ib_back).performClick();

        MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(host.app).openDb());
        // The sync service asks for a round at once and then about every 60 s.
        host.until("the download", 75000, () -> dao.findMedicalRecordByMeasureType("", false).size() >= 2
                && !host.main().mSyncHandler.service.dataSyncing());
        List<Double> values = new ArrayList<>();
        for (MedicalRecord record : dao.findMedicalRecordByMeasureType("", false)) {
            values.add(Math.round(record.getValue1() * 10) / 10.0);
        }
        assertEquals(2, values.size());
        assertTrue(values.contains(37.4) && values.contains(38.1));
    }

    /**
     * Job 24 while a meter is measuring: the sync after its import also registers the meter (Q0004, A0002) and
     * uploads the imported readings.
     */
    @Test
    public void syncWhileMeasuringRegistersMeterAndUploads() {
        UserFlows.standInMeter(host);
        // The first connection of a newly paired meter clears it.
        MainActivity a = UserFlows.linkedMeter(host);
        SimulatedThermometer.leaveRange();
        host.settle(300);

        View upload = openUpload().getView();
        typeServerUrl(upload);
        logIn(upload, "amy", "secret1");
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 1200000), 37.4);
        SimulatedThermometer.addStoredReading(new Date(System.currentTimeMillis() - 600000), 38.6);
        SimulatedThermometer.comeInRange();
        host.until("the upload", 75000, () -> server.getRecords("amy").size() == 2 && host.top() == a);
        assertEquals(List.of("1035000001"), server.getMeters("amy"));
        assertEquals("37.4", server.getRecords("amy").get(0).get("Value1"));
        assertEquals("38.6", server.getRecords("amy").get(1).get("Value1"));
        assertEquals(0, new MedicalRecordDao(DbHelper.getDbHelper(host.app).openDb()).findNotUploadedMedicalRecord(false).size());
    }

    private static MedicalRecord reading(int profileId, long time, double celsius) {
        MedicalRecord record = new MedicalRecord();
        record.setMeasurementType(PCLinkLibraryEnum.MeasurementType.Ear.getValue());
        record.setMeasureDateTime(time);
        record.setStartDateTime(time);
        record.setValue1(celsius);
        record.setMeterProfileId(profileId);
        return record;
    }

    private void start() {
        host.launch();
        host.agreeToLicence();
    }

    private SettingUpload openUpload() {
        RecordFragment record = host.main().getRecordFrag();
        Fragment setting = record.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        if (setting == null) {
            record.getView().findViewById(R.id.ib_setting).performClick();
            host.settle(300);
            setting = record.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING");
        }
        setting.getView().findViewById(R.id.rl_upload).performClick();
        host.settle(300);
        return (SettingUpload) setting.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_UPLOAD");
    }

    /** Server "Other": the field opens for typing, the URL is typed and the keyboard closed with back. */
    private void typeServerUrl(View upload) {
        View wbServer = upload.findViewById(R.id.wb_server);
        wbServer.performClick();
        pickFromWheel(host.app.getString(R.string.other));
        host.settle(300);
        ((TextView) wbServer).setText(server.getUrl());
        wbServer.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void logIn(View upload, String user, String password) {
        type(upload, R.id.et_account, user);
        type(upload, R.id.et_pass, password);
        upload.findViewById(R.id.btn_login).performClick();
        if (!"wrong".equals(password)) {
            host.until("logged in", 10000, () -> upload.findViewById(R.id.ll_account2).getVisibility() == View.VISIBLE);
        }
    }

    /** Back on the tele-health screen and Yes to the save prompt. */
    private void leaveSaving(View upload) {
        upload.findViewById(R.id.ib_back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
    }

    /** Taps the item of the wheel sheet just opened; returns the items it shows. */
    private List<String> pickFromWheel(String item) {
        host.settle(100);
        ViewGroup wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        List<String> items = new ArrayList<>();
        View pick = null;
        for (int i = 0; i < wheel.getChildCount(); i++) {
            String text = Host.texts(wheel.getChildAt(i)).get(0);
            items.add(text);
            if (text.equals(item)) {
                pick = wheel.getChildAt(i);
            }
        }
        pick.performClick();
        host.settle(100);
        return items;
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private String pref(String key) {
        return String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(host.app, key, ""));
    }

    /** The message of the confirm dialog on screen, or null. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.tv_content) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }
}
