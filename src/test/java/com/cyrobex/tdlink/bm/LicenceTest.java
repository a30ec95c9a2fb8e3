/*
 * Checks the first-start licence agreement through Host. The EULA dialog shows its bundled page
 * and holds back the record screen, ignores OK until the box is ticked, and is not shown again
 * when a second Host launches the app.
 */
package com.cyrobex.tdlink.bm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the licence agreement on the first start. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void firstStartAsksForTheAgreementUntilItIsTicked() {
        Host host = new Host();
        MainActivity a = host.launch();
        DialogFragment eula = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_EULA_DIALOG");
        assertTrue(eula.getDialog().isShowing());
        assertTrue(shadowOf((WebView) eula.getView().findViewById(R.id.wv_eula)).getLastLoadedUrl()
                .endsWith("android_asset/EULA/en/eula.html"));
        // No record fragment exists while the agreement is pending.
        assertNull(a.getRecordFrag());

        // OK without the box ticked does nothing.
        eula.getView().findViewById(R.id.btn_ok).performClick();
        host.settle(300);
        assertTrue(eula.getDialog().isShowing());
        assertNull(a.getRecordFrag());

        host.agreeToLicence();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("FRAGMENT_EULA_DIALOG"));
        assertTrue(a.getRecordFrag().isVisible());

        // The next start keeps the confirmation and opens the main screen straight away.
        MainActivity again = new Host().launch();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("FRAGMENT_EULA_DIALOG"));
        assertTrue(again.getRecordFrag().isVisible());
    }
}
