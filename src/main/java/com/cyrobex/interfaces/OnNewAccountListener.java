package com.cyrobex.interfaces;

public interface OnNewAccountListener {
    void onBack();
    /**
     * Birthday arrives as a long, and gender as the isFemale flag.
     */
    void onCreate(String email, String password, long birthday, String mobile, boolean isFemale);
}
