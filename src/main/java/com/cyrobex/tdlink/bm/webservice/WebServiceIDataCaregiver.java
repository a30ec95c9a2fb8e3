/*
 * Builds the XML text of an AddNewData request that adds one mapping entry, with its type fixed to
 * "P", under the given account. The constructor only stores the five values. getContent fills them
 * into a fixed template with String.format and returns a complete XML document as a string.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.text.TextUtils;

public class WebServiceIDataCaregiver {
    //<AddNewData>
    public String Account;
    public String Password;

    //<ACase>
        //<MappingData>
    public String MappingDataClientID;
    public String UMapping;
    public String LMapping;

    public WebServiceIDataCaregiver(String account, String password, String mappingDataClientID, String UMapping, String LMapping) {
        Account = account;
        Password = password;
        MappingDataClientID = mappingDataClientID;
        this.UMapping = UMapping;
        this.LMapping = LMapping;
    }

    public String getContent(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<AddNewData>");
        builder.append("<Account>%s</Account>");
        builder.append("<Password>%s</Password>");
        builder.append("<ACase>");
        // The client ID goes inside a double-quoted attribute. It is therefore passed through
        // htmlEncode, which also turns quote characters into entities.
        builder.append("<MappingData MappingType = \"P\" MappingDataClientID = \"%s\">");
        builder.append("<UMapping>%s</UMapping>");
        builder.append("<LMapping>%s</LMapping>");
        builder.append("</MappingData>");
        builder.append("</ACase>");
        builder.append("</AddNewData>");

        // Arguments fill the five %s slots in template order. Only the client ID and LMapping are
        // escaped, so "a&b" in either is sent as "a&amp;b".
        String content = String.format(builder.toString(),
                Account,
                Password,
                TextUtils.htmlEncode(MappingDataClientID),
                UMapping,
                TextUtils.htmlEncode(LMapping));

        return content;
    }
}
