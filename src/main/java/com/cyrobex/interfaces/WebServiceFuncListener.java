package com.cyrobex.interfaces;

/**
 * Caregiver, new-account and forget-password results, plus the inherited failure callbacks.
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

    void onAfterForgetPass(String retcode, String retmsg);
}
