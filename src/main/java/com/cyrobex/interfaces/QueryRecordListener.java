package com.cyrobex.interfaces;

/**
 * Record lookup result as strings, with failures reported through the inherited error callbacks.
 */
public interface QueryRecordListener extends WebServiceErrorListener {
    void onAfterQueryRecord(String retcode,
                            String retmsg,
                            String username,
                            String localdbSysid,
                            String mobidownloadeddbSysid,
                            String sysid,
                            String utcDateTime,
                            String dTime,
                            String readingValue,
                            String readingType,
                            String readingTerm,
                            String calRslt,
                            String operationID);
}
