/*
 * Failure callbacks for timeouts, unknown errors, XML parse errors and a returned response code.
 */
package com.cyrobex.interfaces;

public interface WebServiceErrorListener {
    void onErrorConnectionTimeout();
    void onErrorUnknown();
    void onErrorXmlParse();
    void onErrorResponseCode(int responseCode);
}
