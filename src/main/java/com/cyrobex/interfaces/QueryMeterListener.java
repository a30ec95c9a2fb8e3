package com.cyrobex.interfaces;

/**
 * Meter lookup results. Timeout, parse and response failures arrive through the inherited
 * WebServiceErrorListener callbacks.
 */
public interface QueryMeterListener extends WebServiceErrorListener {
    void onAfterQueryMeter(String meterId,
                           String serialNo,
                           String meterName,
                           String groupCode,
                           String brandName,
                           String productName,
                           String status,
                           String confirmCode,
                           String registerDate);

    /**
     * Adding a meter returns fewer fields than a query.
     */
    void onAfterAddMeter(String meterId,
                           String serialNo,
                           String groupCode,
                           String brandName);
}
