/*
 * Builds the XML query body for a request that carries an account, a password, and the QAcct and
 * QEMail values, filling a fixed template with String.format.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.text.TextUtils;

public class WsForgetPass {
    public String APAcc;
    public String APPass;
    public String QAcc;
    public String QEmail;

    public WsForgetPass(String apAcc, String apPass, String qAcc, String qEmail) {
        this.APAcc = apAcc;
        this.APPass = apPass;
        this.QAcc = qAcc;
        this.QEmail = qEmail;
    }

    public String getContent(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<QueryData>");
        builder.append("<Account>%s</Account>");
        builder.append("<Password>%s</Password>");
        builder.append("<QAcct>%s</QAcct>");
        builder.append("<QEMail>%s</QEMail>");
        builder.append("</QueryData>");

        // The arguments fill the slots in order. Only QAcc and QEmail are HTML-escaped, so Account
        // and Password go in as given, and a null Account or Password appears as the text null.
        String content = String.format(builder.toString(),
                APAcc,
                APPass,
                TextUtils.htmlEncode(QAcc),
                TextUtils.htmlEncode(QEmail));

        return content;
    }
}
