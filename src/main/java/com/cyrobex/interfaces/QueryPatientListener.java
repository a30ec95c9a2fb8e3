/*
 * Result callback for a patient query, giving retcode, retmsg and the account fields as strings;
 * failures use the inherited error callbacks.
 */
package com.cyrobex.interfaces;

public interface QueryPatientListener extends WebServiceErrorListener{
    void onAfterQueryPatient(String retcode,
                           String retmsg,
                           String reData,
                           String groupName,
                           String acctType,
                           String acctAuthName,
                           String accStatus);
}
