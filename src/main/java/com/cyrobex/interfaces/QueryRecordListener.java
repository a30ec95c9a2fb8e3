/*
 * Delivers a record query's reply as thirteen strings. The return code and message come first,
 * then the raw reply, and then the measurement fields: ids, date-times, types, slots, three value
 * columns and notes.
 */
package com.cyrobex.interfaces;

/**
 * Record lookup result as strings, with failures reported through the inherited error callbacks.
 */
public interface QueryRecordListener extends WebServiceErrorListener {
    void onAfterQueryRecord(String retcode,
                            String retmsg,
                            String reData,
                            String caseMeasureData,
                            String measureData,
                            String measureDataIds,
                            String measureDateTimes,
                            String measureTypes,
                            String measureSlots,
                            String measureValues1,
                            String measureValues2,
                            String measureValues3,
                            String measureNotes);
}
