/*
 * Result callbacks for a meter query and for adding a meter. Both pass the server's retcode and
 * retmsg together with further fields as raw strings, and failures arrive through the inherited
 * WebServiceErrorListener methods.
 */
package com.cyrobex.interfaces;

public interface QueryMeterListener extends WebServiceErrorListener {
    void onAfterQueryMeter(String retcode,
                           String retmsg,
                           String reData,
                           String caseMeterData,
                           String meter,
                           String meterTypes,
                           String meterExIds,
                           String meterIds,
                           String gatewayIds);

    void onAfterAddMeter(String retcode,
                           String retmsg,
                           String caregiver,
                           String cname);
}
