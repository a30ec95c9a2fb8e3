/*
 * Each success callback hands over the server's retcode and retmsg as strings. The caregiver and
 * new-account results have the same shape and also carry caregiver and cname.
 */
package com.cyrobex.interfaces;

/**
 * Caregiver, new-account and forget-password results, plus the inherited failure callbacks.
 */
public interface WebServiceFuncListener extends WebServiceErrorListener{
    void onAfterCaregiver(String retcode,
                           String retmsg,
                           String caregiver,
                           String cname);

    void onAfterNewAccount(String retcode,
                           String retmsg,
                           String caregiver,
                           String cname);

    /**
     * Forget-password results carry only the code and the message.
     */
    void onAfterForgetPass(String retcode, String retmsg);
}
