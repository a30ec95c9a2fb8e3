/*
 * TextWatcher-style callbacks that also receive the changed view; as a NoCopySpan, the listener is
 * not copied along with the text.
 */
package com.cyrobex.interfaces;

import android.text.Editable;
import android.text.NoCopySpan;
import android.view.View;

public interface TextWatcherExtendedListener extends NoCopySpan {

    public void beforeTextChanged(View v, CharSequence s, int start, int count, int after);
    public void onTextChanged(View v, CharSequence s, int start, int before, int count);
    public void afterTextChanged(View v, Editable s);
}
