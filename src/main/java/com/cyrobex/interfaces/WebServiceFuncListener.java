package com.cyrobex.interfaces;

/**
 * Caregiver and new-account results, plus the inherited failure callbacks.
 */
public interface WebServiceFuncListener extends WebServiceErrorListener{
    void onAfterCaregiver(String caregiverId,
                           String name,
                           String email,
                           String phone);

    void onAfterNewAccount(String userId,
                           String password,
                           String email,
                           String phone);
}
