/*
 * Callbacks for leaving registration or submitting a password, username, meter profile and type.
 */
package com.cyrobex.interfaces;

import com.cyrobex.tdlink.bm.model.MeterProfile;

public interface OnRegisterListener {
    void onBack();
    void onRegister(String password, String username, MeterProfile meter, int type);
}
