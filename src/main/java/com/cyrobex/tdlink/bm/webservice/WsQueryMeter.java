/*
 * Builds the XML text of a QueryData request whose QCase selects a single PID, with APAcc and
 * APPass sent as Account and Password. The constructor stores the three values, and getContent
 * formats them into the template.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.text.TextUtils;

public class WsQueryMeter {
    public String APAcc;
    public String APPass;
    public String PID;

    public WsQueryMeter(String apAcc, String apPass, String PID) {
        this.APAcc = apAcc;
        this.APPass = apPass;
        this.PID = PID;
    }

    public String getContent(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<QueryData>");
        builder.append("<Account>%s</Account>");
        builder.append("<Password>%s</Password>");
        builder.append("<QCase>");
        builder.append("<PID>%s</PID>");
        builder.append("</QCase>");
        builder.append("</QueryData>");

        // Arguments follow template order. Only PID is escaped, so "1<2" is sent as "1&lt;2".
        String content = String.format(builder.toString(),
                APAcc,
                APPass,
                TextUtils.htmlEncode(PID));

        return content;
    }
}
