/*
 * Walks the help and FAQ overlays across the app's first use. The meter help lies over the pairing
 * screen before any scan, and HelpTmDlg follows the first import, with its confirmation kept in
 * shared preferences. The record FAQ opens from its button, and HelpTmDlg opens again from the
 * settings notice. overlay() asserts that a dialog fragment is showing under a tag; tapAway() also
 * checks its class, taps the given view and asserts that the fragment is gone.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;

import com.cyrobex.tdlink.bm.fragment.HelpDialogFragment;
import com.cyrobex.tdlink.bm.fragment.HelpTmDlg;
import com.cyrobex.tdlink.bm.fragment.RecordFaqDialogFragment;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the help and FAQ overlays. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    private final Host host = new Host();

    @Test
    public void helpOverPairingAfterFirstImportFaqAndNotice() {
        UserFlows.standInMeter(host);
        MainActivity a = UserFlows.firstStart(host);
        // First start: the meter help lies over the pairing screen; the scan waits until it is tapped away.
        DialogFragment help = overlay(a, "FRAGMENT_HELP_DIALOG");
        assertTrue(help instanceof HelpDialogFragment);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER").isAdded());
        // No scan request has reached the host while the help is up.
        assertFalse(host.hostRequests.stream().anyMatch(i -> BarcodeHandler.SCAN_ACTION.equals(i.getAction())));
        UserFlows.helpAway(host, a);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_HELP_DIALOG"));

        UserFlows.pairScannedMeter(host, a);
        UserFlows.firstConnection(host, a);
        // Help after the first import; tapped away, it is confirmed.
        tapAway(a, "FRAGMENT_HELP_DIALOG", HelpTmDlg.class, R.id.rl_root);
        // Tapping the help away stores its confirmation as a shared preference.
        assertEquals(true, SharePreferencesUtils.getValueFromSharedPreferences(a, "TM_HELP_CONFIRMED", false));

        a.findViewById(R.id.mainFaqButton).performClick();
        host.settle(300);
        tapAway(a, "FRAGMENT_RECORD_FAQ_DIALOG", RecordFaqDialogFragment.class, R.id.recordView_Faq);

        // Settings > notice shows the help again although it is confirmed.
        a.findViewById(R.id.ib_setting).performClick();
        host.settle(300);
        a.getRecordFrag().getSettingDlg().getView().findViewById(R.id.tv_notice).performClick();
        host.settle(300);
        tapAway(a, "FRAGMENT_HELP_DIALOG", HelpTmDlg.class, R.id.rl_root);
    }

    private DialogFragment overlay(MainActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with a message naming the tag, also for a fragment that exists but has no showing
        // dialog.
        assertTrue(tag + " shown", f != null && f.getDialog() != null && f.getDialog().isShowing());
        return f;
    }

    private void tapAway(MainActivity a, String tag, Class<?> type, int id) {
        DialogFragment f = overlay(a, tag);
        assertEquals(type, f.getClass());
        // Taps the view given by id, for example the root layout of HelpTmDlg, and expects the
        // fragment to be removed once time has passed.
        f.getView().findViewById(id).performClick();
        host.settle(300);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
