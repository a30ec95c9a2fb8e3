package com.cyrobex.interfaces;

/**
 * Patient lookup result as strings, with failures reported through the inherited error callbacks.
 */
public interface QueryPatientListener extends WebServiceErrorListener{
    void onAfterQueryPatient(String patientId,
                           String name,
                           String gender,
                           String birthday,
                           String email,
                           String phone,
                           String address);
}
