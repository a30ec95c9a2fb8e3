/*
 * Builds the XML text of a QueryData request for one PID over a date range with a fixed QMType.
 * The constructor computes the range once, from seven days ago up to today. An instance kept and
 * reused later still sends its original dates.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WsQueryRecord {

    public String APAcc;
    public String APPass;
    public String QSDate;
    public String QEDate;
    public String QMType;
    public String PID;

    /**
     * The length of the query range in days.
     */
    private final int DOWNLOAD_DAY = 7;

    public WsQueryRecord(String apAcc, String apPass, String PID) {
        this.APAcc = apAcc;
        this.APPass = apPass;
        this.PID = PID;

        Calendar sDate = Calendar.getInstance();
        Calendar eDate = Calendar.getInstance();
        // Calendar.add carries across month and year boundaries. Going back 7 days from day 3
        // lands in the previous month rather than on day -4.
        sDate.add(Calendar.DAY_OF_MONTH, -DOWNLOAD_DAY);

        // The format uses the device's default time zone and locale. Both ends are whole dates
        // with no time, so the range spans eight calendar days counting today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        QSDate = sdf.format(sDate.getTime());
        QEDate = sdf.format(eDate.getTime());
        // The constructor takes no type argument. This value can only be changed by assigning the
        // public field before calling getContent.
        QMType = "6";
    }

    public String getContent(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<QueryData>");
        builder.append("<Account>%s</Account>");
        builder.append("<Password>%s</Password>");
        builder.append("<QSDate>%s</QSDate>");
        builder.append("<QEDate>%s</QEDate>");
        builder.append("<QMType>%s</QMType>");
        builder.append("<QCase>");
        builder.append("<PID>%s</PID>");
        builder.append("</QCase>");
        builder.append("</QueryData>");

        // The six arguments fill the slots in template order. Only PID is escaped; the dates come
        // from the fixed pattern.
        String content = String.format(builder.toString(),
                APAcc,
                APPass,
                QSDate,
                QEDate,
                QMType,
                TextUtils.htmlEncode(PID));
        return content;
    }
}
