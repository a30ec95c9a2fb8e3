/*
 * Shows the license agreement until the user accepts it, storing acceptance in shared preferences
 * under EULA_CONFIRMED. showEulaDialog either opens a single dialog that can't be cancelled or,
 * once the agreement is accepted, goes straight to the data page. The dialog's callback saves
 * acceptance and moves on, or ends the process on refusal.
 */
package com.cyrobex.tdlink.bm.handlers;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.fragment.EulaDialogFragment;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

public class EulaHandler {
    private FragmentManager fm;
    private MainActivity activity;
    private EulaDialogFragment frag;

    public EulaHandler (MainActivity activity) {
        this.activity = activity;
        fm = activity.getSupportFragmentManager();
    }

    /**
     * A missing key counts as not accepted; otherwise the value is read through its string form,
     * and Boolean.valueOf treats anything but "true" as not accepted.
     */
    public boolean needShowEula() {
        boolean needShow = SharePreferencesUtils.checkSharedPreferencesKey(activity, "EULA_CONFIRMED")?
                (!(Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "EULA_CONFIRMED", false).toString()).booleanValue())) : true;

        return needShow;
    }

    public void showEulaDialog(){
        if (needShowEula()) {
            // frag is non-null while a dialog is open, so repeated calls do not show a second one;
            // the callback clears it.
            if (frag == null) {
                frag = EulaDialogFragment.newInstance(mEulaReulst);
                frag.setCancelable(false);
                frag.show(fm, "FRAGMENT_EULA_DIALOG");
            }
        } else {
            activity.refreshToDataPage();
        }
    }

    private EulaDialogFragment.onResult mEulaReulst = new EulaDialogFragment.onResult() {
        @Override
        public void onFinish(DialogFragment fragment, boolean result) {
            fragment.dismiss();
            frag = null;

            if(result == true) {
                SharePreferencesUtils.setValueToSharedPreferences(activity, "EULA_CONFIRMED", true);
                activity.refreshToDataPage();
            } else {
                // Declining the EULA terminates the app
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };
}
