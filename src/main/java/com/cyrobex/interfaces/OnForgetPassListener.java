/*
 * Host callbacks for leaving the forgot-password screen or submitting an email and mobile number.
 */
package com.cyrobex.interfaces;

public interface OnForgetPassListener {
    void onBack();
    void onForgetPass(String email, String mobile);
}
