/*
 * Click callback that receives both the dialog and the clicked view.
 */
package com.cyrobex.interfaces;

import android.app.Dialog;
import android.view.View;

public interface CustomAlertOnClickListener {
    void onClick(Dialog alertDialog, View v);
}
