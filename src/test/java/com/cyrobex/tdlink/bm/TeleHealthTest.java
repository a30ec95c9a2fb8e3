/*
 * Each test drives the tele-health screens from TeleHealthSession and then checks both sides: what
 * the local server received or changed, and what the app stored in its preferences or database.
 * Server choice, log-in, sign-up and password reset go through the UI. The upload cases either
 * sync through the UI or call TeleHealthService directly against a throwaway HttpServer. That
 * server answers with fixed replies: an error status in one test, a plain or chunked body in
 * another. Each throwaway server is stopped in a finally block so its port is released even when
 * an assertion fails.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.fragment.CreateNew;
import com.cyrobex.tdlink.bm.fragment.ForgetPass;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.service.TeleHealthService;
import com.cyrobex.tdlink.bm.service.ImportService;
import com.cyrobex.tdlink.bm.util.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.params.BasicHttpParams;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;


/** Tele-health jobs 19-23 against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TeleHealthTest extends TeleHealthSession {

    /** Job 19: the built-in row is offered and chosen by default; "Other" takes a typed URL; both are saved on leaving. */
    @Test
    public void choosesServerFromListOrTypedUrl() {
        start();
        View upload = openUpload().getView();
        TextView wbServer = upload.findViewById(R.id.wb_server);
        // On a fresh install the field shows the first built-in site name before anything is
        // picked.
        assertEquals(DbConst.TELE_HEALTH_SITE_NAMES[0], wbServer.getText().toString());
        typeServerUrl(upload);
        leaveSaving(upload);
        assertEquals(server.getUrl(), pref("TELEHEALTH_URL"));
        // Choosing "Other" saves two things: the typed URL and a flag that marks it as custom.
        assertEquals("true", pref("IS_CUSTOM_TELEHEALTH_URL"));

        // openUpload reuses the still-open settings, so this reopens the upload screen on the
        // values just saved.
        upload = openUpload().getView();
        wbServer = upload.findViewById(R.id.wb_server);
        assertEquals(server.getUrl(), wbServer.getText().toString());
        wbServer.performClick();
        List<String> items = pickFromWheel(DbConst.TELE_HEALTH_SITE_NAMES[0]);
        // The wheel holds exactly two rows: the built-in site and "Other".
        assertEquals(2, items.size());
        assertEquals(DbConst.TELE_HEALTH_SITE_NAMES[0], ((TextView) upload.findViewById(R.id.tv_server)).getText().toString());
        leaveSaving(upload);
        // Going back to the built-in row replaces the saved URL with the matching TELE_HEALTH_URLS
        // entry and clears the custom flag.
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
        // Index 1 of register_err is the wrong-password message; the sign-up test uses index 2 for
        // a name that is taken.
        String wrongPassword = host.app.getResources().getStringArray(R.array.register_err)[1];
        host.until("the error", 10000, () -> wrongPassword.equals(dialogText()));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.ll_account).getVisibility());
        // A failed log-in must leave the stored user name empty and the log-in form visible.
        assertEquals("", pref("USERNAME"));
        // The error dialog is closed first, so a later dialogText call cannot return this stale
        // message.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        logIn(upload, "amy", "secret1");
        assertEquals("amy", ((TextView) upload.findViewById(R.id.tv_account2)).getText().toString());
        assertEquals(View.GONE, upload.findViewById(R.id.ll_account).getVisibility());
        assertEquals("amy", pref("USERNAME"));
        // A successful log-in also saves the server URL that was typed.
        assertEquals(server.getUrl(), pref("TELEHEALTH_URL"));

        upload.findViewById(R.id.btn_logout).performClick();
        // The log-out confirmation is accepted with btn_ok, which brings the log-in form back and
        // clears the stored user name.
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
        // The sign-up form is added to the activity's own fragment manager, not under the
        // settings, so it is looked up there by CreateNew.TAG.
        CreateNew createNew = (CreateNew) host.main().getSupportFragmentManager().findFragmentByTag(CreateNew.TAG);
        View form = createNew.getView();
        // The user name typed here matches the account seeded in setUp, so the server rejects the
        // sign-up and the error dialog appears.
        type(form, R.id.et_account, "amy");
        type(form, R.id.et_pass, "pw1234");
        type(form, R.id.et_pass_again, "pw1234");
        type(form, R.id.et_email, "bob@example.org");
        form.findViewById(R.id.btn_signup).performClick();
        String exists = host.app.getResources().getStringArray(R.array.register_err)[2];
        host.until("the error", 10000, () -> exists.equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Only the user name is changed; the passwords and e-mail typed above are kept for the
        // second attempt.
        type(form, R.id.et_account, "bob");
        form.findViewById(R.id.et_birth).performClick();
        host.settle(200);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) createNew.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_DATE_PICKER_DIALOG")).getDialog();
        // DatePickerDialog months are zero-based; below, only the year is checked, through
        // BIRTHDAY_YEAR.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(200);
        form.findViewById(R.id.wb_gender).performClick();
        pickFromWheel(host.app.getString(R.string.female));
        form.findViewById(R.id.btn_signup).performClick();

        // A successful sign-up logs in directly and returns to the upload screen. The wait is
        // longer than for a plain log-in because two requests are made.
        host.until("logged in", 15000, () -> upload.findViewById(R.id.ll_account2).getVisibility() == View.VISIBLE);
        assertTrue(server.hasAccount("bob"));
        assertEquals("pw1234", server.getPassword("bob"));
        assertEquals("bob", ((TextView) upload.findViewById(R.id.tv_account2)).getText().toString());
        assertEquals("bob", pref("USERNAME"));
        assertEquals("1990", pref("BIRTHDAY_YEAR"));
        assertEquals("1", pref("GENDER_TYPE"));
        // After a successful sign-up the form fragment must be removed.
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
        // The reset form is also added to the activity's own fragment manager.
        View form = host.main().getSupportFragmentManager().findFragmentByTag(ForgetPass.TAG).getView();
        type(form, R.id.et_account, "amy");
        type(form, R.id.et_email, "other@example.org");
        form.findViewById(R.id.btn_search).performClick();
        // Index 1 of forget_err is the message for an e-mail that does not match the account.
        String noMatch = host.app.getResources().getStringArray(R.array.forget_err)[1];
        host.until("the error", 10000, () -> noMatch.equals(dialogText()));
        // A mismatch must not change the stored password on the server.
        assertEquals("secret1", server.getPassword("amy"));

        type(form, R.id.et_email, "amy@example.org");
        form.findViewById(R.id.btn_search).performClick();
        // The form closing is the sign that the server answered the correct e-mail; the message
        // checked below is still on screen afterwards.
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
        // Backs out after logging in so that the readings stored next are read when the upload
        // screen is opened again.
        upload.findViewById(R.id.ib_back).performClick();
        host.settle(500);

        SQLiteDatabase db = DbHelper.getDbHelper(host.app).openDb();
        // Readings refer to a meter profile, so one is stored first and its id is used for the
        // readings.
        int profileId = storeMeter(db);
        MedicalRecordDao dao = new MedicalRecordDao(db);
        // The readings are 3,600,000 ms (one hour) and 1,800,000 ms (30 minutes) old, and the
        // older one is inserted first.
        dao.insertMedicalRecord(reading(profileId, System.currentTimeMillis() - 3600000, 36.8));
        dao.insertMedicalRecord(reading(profileId, System.currentTimeMillis() - 1800000, 38.4));

        upload = openUpload().getView();
        upload.findViewById(R.id.btn_sync).performClick();
        // Done means two things: the server holds both records and the main activity is on top
        // again, so any screen the sync opened has closed.
        host.until("the upload", 15000, () -> server.getRecords("amy").size() == 2 && host.top() == host.main());

        List<String> values = new ArrayList<>();
        for (Map<String, String> record : server.getRecords("amy")) {
            // DeviceID must equal the serial that storeMeter gave to insertMeterProfile.
            assertEquals("1035000001", record.get("DeviceID"));
            values.add(record.get("Value1"));
        }
        // The server keeps the readings in the order they were inserted, oldest first.
        assertEquals(List.of("36.8", "38.4"), values);
        // Sync must mark every stored reading as uploaded, leaving none pending.
        assertEquals(0, dao.findNotUploadedMedicalRecord(false).size());
        String lastSync = host.app.getString(R.string.setting_last_sync);
        assertTrue(((TextView) upload.findViewById(R.id.tv_status)).getText().toString().startsWith(lastSync));
    }

    /** Job 20: a password that reads like XML markup is sent escaped and checked as typed; a server error ends the wait. */
    @Test
    public void logsInWithMarkupInPasswordAndOnServerError() throws Exception {
        // The password is stored with this exact text, so log-in succeeds only if the app's
        // escaping is undone on the server side and the characters arrive unchanged.
        server.addAccount("cat", "a&lt;b", "cat@example.org");
        start();
        View upload = openUpload().getView();
        typeServerUrl(upload);
        logIn(upload, "cat", "a&lt;b");
        assertEquals("cat", pref("USERNAME"));
        upload.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        host.settle(200);

        // Counts the requests that have been answered; host.until polls it, so it must be safe to
        // read across threads.
        AtomicInteger asked = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "Server Error".getBytes();
            // Every request gets status 500 with a short text body, whatever it asked for.
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // The counter goes up only after the reply is sent and the exchange is closed.
            asked.incrementAndGet();
        });
        failing.start();
        try {
            // The field is still in "Other" mode from typeServerUrl, so it can be retyped directly
            // without the wheel.
            TextView wbServer = upload.findViewById(R.id.wb_server);
            wbServer.setText("http://127.0.0.1:" + failing.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx");
            wbServer.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // Using "wrong" stops logIn from waiting for a successful log-in that will never
            // happen.
            logIn(upload, "amy", "wrong");
            host.until("the server's answer", 10000, () -> asked.get() > 0);
            // The test passes once the loading fragment is gone, which shows that the 500 reply
            // ended the wait instead of leaving the dialog open.
            host.until("the loading dialog to close", 10000,
                    () -> host.main().getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOADING") == null);
        } finally {
            failing.stop(0);
        }
    }

    /** Job 23: a new record keeps the data id the server gives it, and a reply sent in chunks is read. */
    @Test
    public void keepsServerReplyOfUpload() throws Exception {
        HttpServer replying = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        replying.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // A request path ending in "chunked" selects the short reply.
            boolean chunked = exchange.getRequestURI().getPath().endsWith("chunked");
            byte[] body = (chunked ? "2002\r\n" : "200\r\nBMM\r\namy\r\n4711\r\n").getBytes();
            // In HttpServer, a length of 0 means the body is sent with chunked transfer encoding;
            // the other reply is sent with a fixed length.
            exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        replying.start();
        String url = "http://127.0.0.1:" + replying.getAddress().getPort() + "/DeliverData/GatewayAPI.aspx";
        try {
            SQLiteDatabase db = DbHelper.getDbHelper(host.app).openDb();
            int profileId = storeMeter(db);
            MedicalRecordDao dao = new MedicalRecordDao(db);
            dao.insertMedicalRecord(reading(profileId, System.currentTimeMillis() - 3600000, 36.8));
            // No start() call is made here: the service is used directly on the database of the
            // Host made in setUp.
            TeleHealthService service = new TeleHealthService(db);
            HashMap<String, Object> map = new HashMap<>();
            map.put("TELEHEALTH_URL", url);
            map.put("GATEWAY_ID", "g1");
            map.put("TELE_HEALTH_SYSTEM_URL", service.findTeleHealthUrlInfo());
            // The map carries the target URL, a gateway id and the site info that the service
            // looked up itself.
            service.uploadMedicalRecordToTeleHealthSystem(map, new Handler(Looper.getMainLooper()), false, host.app);
            List<MedicalRecord> records = dao.findMedicalRecordByMeasureType("", false);
            // The only stored record takes its data id from the fourth line of the reply.
            assertEquals("4711", records.get(0).getDataSysId());

            // Calls the post method directly on the chunked path to check that a reply without a
            // length is still read in full.
            List<Object> reply = service.processHttpPost(host.app, "BMM", "amy", url + "/chunked", false, null,
                    new BasicHttpParams(), "DataType=60\r\n", "\r\n");
            // Index 1 of the returned list holds the body line that came back in chunks.
            assertEquals("2002", reply.get(1));
        } finally {
            replying.stop(0);
        }
    }

    /** The paired meter's profile; returns its id. */
    private int storeMeter(SQLiteDatabase db) {
        // Inserts the profile under MAC, model and serial, then finds it by MAC with -1 and
        // returns the id of the first match.
        ImportService importService = new ImportService(db, false, host.app);
        importService.insertMeterProfile("00:11:22:33:44:55", "TD1035", "1035000001");
        return importService.findImportMeterProfile("00:11:22:33:44:55", -1).get(0).getId();
    }
}
