/*
 * Lets a setting dialog fragment hand itself back when it has a result.
 */
package com.cyrobex.interfaces;

import android.support.v4.app.DialogFragment;

public interface OnSettingFragmentListener {
    void onResult(DialogFragment dialogFragment);
}
