/*
 * Builds the XML text of an AddNewData request that creates one Case record under the given
 * account. The constructor stores the fourteen values without checking them. getContent formats
 * them into a fixed template in one pass. Several tags (PTZ, PName, height, weight, both phone
 * tags and PAddr) are always sent empty, and PRaceNo is always 0 with an empty RaceNote.
 */
package com.cyrobex.tdlink.bm.webservice;

import android.text.TextUtils;

public class WebServiceIDataNewAccount {

    //<AddNewData>
    public String Account;
    public String Password;

    //<ACase>
        //<Case>
    public String PID;
    public String PAcct;
    public String PPwd;
    public String PPSAID;
    public String PBirthday;
    public String PSex;
    public String PEMail;
    public String PTGetUp;
    public String PTBreakfast;
    public String PTLunch;
    public String PTDinner;
    public String PTSleep;

    /**
     * Nothing here is validated. A null value reaches String.format and is written as the text
     * "null" inside its tag.
     */
    public WebServiceIDataNewAccount(String account, String password, String PID, String PAcct, String PPwd, String PPSAID, String PBirthday, String PSex, String PEMail, String PTGetUp, String PTBreakfast, String PTLunch, String PTDinner, String PTSleep) {
        Account = account;
        Password = password;
        this.PID = PID;
        this.PAcct = PAcct;
        this.PPwd = PPwd;
        this.PPSAID = PPSAID;
        this.PBirthday = PBirthday;
        this.PSex = PSex;
        this.PEMail = PEMail;
        this.PTGetUp = PTGetUp;
        this.PTBreakfast = PTBreakfast;
        this.PTLunch = PTLunch;
        this.PTDinner = PTDinner;
        this.PTSleep = PTSleep;
    }

    public String getContent(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<AddNewData>");
        builder.append("<Account>%s</Account>");
        builder.append("<Password>%s</Password>");
        builder.append("<ACase>");
        builder.append("<Case>");
        builder.append("<PID>%s</PID>"); //病歷號碼
        builder.append("<PAcct>%s</PAcct>"); //帳號
        builder.append("<PPwd>%s</PPwd>"); //密碼
        // The tag is named PSAID but is filled from the field PPSAID.
        builder.append("<PSAID>%s</PSAID>"); //身分證字號
        // Empty tags hold no %s and take no argument. Adding a placeholder to one of them would
        // shift every later value into the wrong tag.
        builder.append("<PTZ></PTZ>");
        builder.append("<PName></PName>");
        builder.append("<PBirthday>%s</PBirthday>"); //生日
        builder.append("<PSex>%s</PSex>"); //性別
        builder.append("<PHeight></PHeight>");
        builder.append("<PWeight></PWeight>");
        builder.append("<PTel1></PTel1>");
        builder.append("<PTel2></PTel2>");
        builder.append("<PEMail>%s</PEMail>"); //電子郵件
        builder.append("<PTGetUp>%s</PTGetUp>"); //起床
        builder.append("<PTBreakfast>%s</PTBreakfast>"); //早餐
        builder.append("<PTLunch>%s</PTLunch>"); //午餐
        builder.append("<PTDinner>%s</PTDinner>"); //晚餐
        builder.append("<PTSleep>%s</PTSleep>"); //睡眠
        builder.append("<PAddr></PAddr>");
        // The fixed 0 and empty attribute are written on every request, whatever the fields hold.
        builder.append("<PRaceNo RaceNote=\"\">0</PRaceNo>");
        builder.append("</Case>");
        builder.append("</ACase>");
        builder.append("</AddNewData>");

        // The fourteen arguments must match the fourteen %s slots in template order. Swapping
        // PBirthday and PSex, for example, would silently put each value in the other's tag. PID,
        // PAcct, PPwd and PEMail are passed through htmlEncode; the rest are inserted as given.
        String content = String.format(builder.toString(),
                Account,
                Password,
                TextUtils.htmlEncode(PID),
                TextUtils.htmlEncode(PAcct),
                TextUtils.htmlEncode(PPwd),
                PPSAID,
                PBirthday,
                PSex,
                TextUtils.htmlEncode(PEMail),
                PTGetUp,
                PTBreakfast,
                PTLunch,
                PTDinner,
                PTSleep);

        return content;
    }
}
