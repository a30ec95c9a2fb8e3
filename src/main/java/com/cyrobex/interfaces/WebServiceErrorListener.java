package com.cyrobex.interfaces;

/**
 * One callback per failure kind. Only onErrorResponseCode carries a value.
 */
public interface WebServiceErrorListener {
    void onErrorConnectionTimeout();
    void onErrorUnknow();
    void onErrorXmlParse();
    void onErrorResponseCode(int responseCode);
}
