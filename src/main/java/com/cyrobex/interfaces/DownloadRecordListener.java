/*
 * Receives the whole list of meter records once a download finishes.
 */
package com.cyrobex.interfaces;

import com.taidoc.pclinklibrary.meter.record.AbstractRecord;

import java.util.List;

public interface DownloadRecordListener {
    void onDownloadFinish(List<AbstractRecord> records);
}
