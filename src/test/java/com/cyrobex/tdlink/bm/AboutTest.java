package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.fragment.HelpTmDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void privacyPolicyNoticeAndCopyrightWithVersion() {
        Host host = new Host();
        MainActivity a = UserFlows.firstStart(host);
        // First run: past the help, out of the scanner, and back from the pairing screen to the settings.
        UserFlows.helpAway(host, a);
        UserFlows.scan(host, "keycode_back");
        UserFlows.pairingScreen(a).getView().findViewById(R.id.btn_back).performClick();
        host.settle(2100);
        View setting = a.getRecordFrag().getSettingDlg().getView();

        // The year is read at run time, so the expected text holds in any year.
        assertEquals("Copyright \u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + ". Version 1.0 (1)",
                ((TextView) setting.findViewById(R.id.tv_copyright)).getText().toString());

        setting.findViewById(R.id.tv_privacy_policy).performClick();
        host.settle(2100);
        // The link is not opened inside the app; the test takes the VIEW intent the host recorded
        // and checks its data.
        assertEquals("https://app-vendor.example/privacy-policy-2/",
                host.takeHostRequest(Intent.ACTION_VIEW).getDataString());

        setting.findViewById(R.id.tv_notice).performClick();
        host.settle(300);
        // The notice is shown as a dialog fragment added under this tag.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG") instanceof HelpTmDlg);
    }
}
