/*
 * Tele-health tests share this base, which drives the app through a Host and checks the results
 * against a local TeleHealthServer. Before each test the server starts with one account and a new
 * Host is made; after each test the server stops. The helpers follow the user's path: start
 * launches and accepts the licence, openUpload reaches the tele-health screen, typeServerUrl
 * points it at the local server, logIn submits the form, and leaveSaving backs out and confirms
 * saving. Each UI step ends with host.settle or host.until so later lookups see its effect.
 */
package com.cyrobex.tdlink.bm;


import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.fragment.RecordFragment;
import com.cyrobex.tdlink.bm.fragment.SettingUpload;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import telehealth.TeleHealthServer;

/**
 * The tele-health jobs' common part: the stand-in server on 127.0.0.1 with one account, and the steps from
 * Settings > tele-health (ib_setting, rl_upload) with the server typed in as "Other".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class TeleHealthSession {


    /**
     * 24 * 3600 is the int 86400, and multiplying by 1000L makes the product a long: 86,400,000
     * milliseconds.
     */
    static final long DAY = 24 * 3600 * 1000L;
    final TeleHealthServer server = new TeleHealthServer();
    Host host;

    @Before
    public void setUp() throws Exception {
        // Runs before the Host exists, so the server is reachable by the time a test first asks
        // for server.getUrl().
        server.start(0);
        server.addAccount("amy", "secret1", "amy@example.org");
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one ear-temperature reading that is unsaved until a DAO inserts it; measure time and
     * start time are both set to the given time, and the value goes in value1 in degrees Celsius.
     */
    static MedicalRecord reading(int profileId, long time, double celsius) {
        MedicalRecord record = new MedicalRecord();
        record.setMeasurementType(PCLinkLibraryEnum.MeasurementType.Ear.getValue());
        record.setMeasureDateTime(time);
        record.setStartDateTime(time);
        record.setValue1(celsius);
        record.setMeterProfileId(profileId);
        return record;
    }

    void start() {
        host.launch();
        host.agreeToLicence();
    }

    /**
     * A second call reuses the settings fragment if it is still attached, so ib_setting is tapped
     * only when the settings are closed; leaveSaving backs out of the upload screen only, so the
     * settings stay open between calls.
     */
    SettingUpload openUpload() {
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
    void typeServerUrl(View upload) {
        View wbServer = upload.findViewById(R.id.wb_server);
        // The server field first opens a wheel sheet; the URL can be typed only after "Other" is
        // picked there.
        wbServer.performClick();
        pickFromWheel(host.app.getString(R.string.other));
        host.settle(300);
        ((TextView) wbServer).setText(server.getUrl());
        // The back key goes through the pre-IME path, as it does when the user closes the soft
        // keyboard over the field.
        wbServer.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    void logIn(View upload, String user, String password) {
        type(upload, R.id.et_account, user);
        type(upload, R.id.et_pass, password);
        upload.findViewById(R.id.btn_login).performClick();
        // The literal "wrong" is the only password that skips the wait: callers expecting a
        // failure wait for their own error dialog. Any other failing password would spend the full
        // 10 s and fail the wait.
        if (!"wrong".equals(password)) {
            host.until("logged in", 10000, () -> upload.findViewById(R.id.ll_account2).getVisibility() == View.VISIBLE);
        }
    }

    /** Back on the tele-health screen and Yes to the save prompt. */
    void leaveSaving(View upload) {
        upload.findViewById(R.id.ib_back).performClick();
        // Takes the most recent alert dialog to be the save prompt; if backing out raised none,
        // this lookup has no dialog to click and the test fails here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
    }

    /** Taps the item of the wheel sheet just opened; returns the items it shows. */
    List<String> pickFromWheel(String item) {
        // The short settle lets the sheet finish opening before its rows are read.
        host.settle(100);
        ViewGroup wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wv);
        List<String> items = new ArrayList<>();
        View pick = null;
        for (int i = 0; i < wheel.getChildCount(); i++) {
            // Only the first text of each row is compared; if two rows match, the later one is
            // tapped.
            String text = Host.texts(wheel.getChildAt(i)).get(0);
            items.add(text);
            if (text.equals(item)) {
                pick = wheel.getChildAt(i);
            }
        }
        // pick is still null when no row matches, so an item missing from the wheel fails the test
        // here.
        pick.performClick();
        host.settle(100);
        return items;
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    String pref(String key) {
        // Reads with an empty default and passes the result through String.valueOf, so a missing
        // key reads as "" and a stored boolean reads as "true" or "false"; that is why tests
        // compare these strings.
        return String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(host.app, key, ""));
    }

    /** The message of the confirm dialog on screen, or null. */
    static String dialogText() {
        // Returns null when there is no dialog, when it has been dismissed, or when it has no
        // tv_content view, so host.until can poll this before the dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.tv_content) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }
}
