/*
 * Builds the XML text of an AddNewData request that attaches one meter to the case with the given
 * PID. getContent works in two steps. It first formats an inner Meter fragment from the
 * MeterProfile and the extension index and stores it in CaseMeterData. It then embeds that
 * fragment as the content of the CaseMeterData element in the outer template. The field is rebuilt
 * on every call.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.text.TextUtils;

import com.cyrobex.tdlink.bm.model.MeterProfile;

public class WsAddMeter {
    public String Account;
    public String Password;
    public String PID;
    public int Extension;

    //CaseMeterData
        //MeterData
    public MeterProfile MeterProfile;
    /**
     * The constructor does not set this. It holds the last fragment built by getContent.
     */
    public String CaseMeterData;

    public WsAddMeter(String account, String password, String PID, MeterProfile MeterProfile,int Extension) {
        this.Account = account;
        this.Password = password;
        this.PID = PID;
        this.MeterProfile = MeterProfile;
        this.Extension = Extension;
    }

    public String getContent(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<AddNewData>");
        builder.append("<Account>%s</Account>");
        builder.append("<Password>%s</Password>");
        builder.append("<ACase>");
        builder.append("<CaseMeterData PID=\"%s\">%s</CaseMeterData>");
        builder.append("</ACase>");
        builder.append("</AddNewData>");

        //Meter
        StringBuilder builderMeter = new StringBuilder();
        builderMeter.append("<Meter>");
        // Whatever getDeviceType returns is appended unchanged after the letters "TD".
        builderMeter.append("<MeterType>TD%s</MeterType>");
        // The %d slot needs an integer argument. An Extension of 2 is sent as
        // <MeterExID>3</MeterExID>.
        builderMeter.append("<MeterExID>%d</MeterExID>");
        builderMeter.append("<MeterID>%s</MeterID>");
        builderMeter.append("<GatewayID>1122334455667788</GatewayID>"); //這裡是 LINK, 無法知道, 先用常數上傳
        builderMeter.append("</Meter>");
        // MeterProfile must be non-null, or this line throws a NullPointerException before any
        // text is returned.
        CaseMeterData = String.format(builderMeter.toString(),
                MeterProfile.getDeviceType(),
                Extension + 1, //上傳時以 1 起算
                MeterProfile.getDeviceId()
        );

        // CaseMeterData is inserted without encoding so that its Meter tags stay markup. PID is
        // encoded because it sits inside a double-quoted attribute.
        String content = String.format(builder.toString(),
                Account,
                Password,
                TextUtils.htmlEncode(PID),
                CaseMeterData);

        return content;
    }
}
