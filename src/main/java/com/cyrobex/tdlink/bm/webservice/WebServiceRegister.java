/*
 * Wraps a command in a SOAP 1.2 envelope that calls DataInterchange. The header carries APAcc and
 * APPass as Username and Password. The body carries the command type and the iData payload. Unlike
 * the other builders here, every line of the template ends in a newline, and getContent returns
 * the finished envelope in one String.format call.
 */
package com.cyrobex.tdlink.bm.webservice;

public class WebServiceRegister {
    public String APAcc;
    public String APPass;
    public String iCMDType;
    public String iData;

    public WebServiceRegister(String apAcc, String apPass, String iCMDType, String iData) {
        this.APAcc = apAcc;
        this.APPass = apPass;
        this.iCMDType = iCMDType;
        this.iData = iData;
    }

    public String getContent(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        builder.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n");
        builder.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n");
        builder.append("<soap12:Header>\n");
        builder.append("<sValidationSoapHeader xmlns=\"%s\">\n");
        builder.append("<Username>%s</Username>\n");
        builder.append("<Password>%s</Password>\n");
        builder.append("</sValidationSoapHeader>\n");
        builder.append("</soap12:Header>\n");
        builder.append("<soap12:Body>\n");
        builder.append("<DataInterchange xmlns=\"%s\">\n");
        builder.append("<iCMDType>%s</iCMDType>\n");
        // CDATA carries iData as raw text, so a whole XML document can be passed without escaping.
        // The payload must not itself contain "]]>", because that would close the section early.
        builder.append("<iData><![CDATA[%s]]></iData>\n");
        builder.append("</DataInterchange>\n");
        builder.append("</soap12:Body>\n");
        builder.append("</soap12:Envelope>");

        // The same namespace fills both xmlns attributes, so it is passed twice, as the first and
        // the fourth argument.
        String namespace = "http://www.tdcare.com/";
        String content = String.format(builder.toString(),
                namespace,
                APAcc,
                APPass,
                namespace,
                iCMDType,
                iData);
        return content;
    }

}
