/*
 * Holds fixed strings for calls to a remote data interchange service: a namespace and method name,
 * a path ending in .asmx, two parallel sets of account fields, and short function codes. Other
 * classes read them; nothing here builds a request.
 */
package com.cyrobex.tdlink.bm.constant;

public class WebServiceConst
{
    public static final String    ID_DATA_INTER_CHANGE                = "ID_DATA_INTER_CHANGE";
    public static final String    METHOD_DATA_INTER_CHANGE            = "DataInterchange";
    public static final String    NAMESPACE                           = "http://www.service.example/";

    /**
     * Begins with a slash, so the base address it is appended to should not end in one, or the
     * joined path gets a double slash.
     */
    public static final String    URL_EXTRA                           = "/WebService/WS_DataInterchangeService.asmx";

    /**
     * First set of six account fields; each has an _OTHER counterpart below with the same role
     * name.
     */
    public static final String    AP_ACCOUNT                          = "apuser";
    public static final String    AP_PASSWORD                         = "YOUR_AP_PASSWORD";

    public static final String    AP_PSAID                            = "YOUR_AP_PSAID";
    public static final String    GROUP_ID                            = "YOUR_GROUP_ID";
    public static final String    GROUP_ACCOUNT                       = "groupuser";
    public static final String    GROUP_PASSWORD                      = "YOUR_GROUP_PASSWORD";

    public static final String    AP_ACCOUNT_OTHER                    = "apuser2";
    public static final String    AP_PASSWORD_OTHER                   = "YOUR_AP_PASSWORD_OTHER";
    public static final String    AP_PSAID_OTHER                      = "YOUR_AP_PSAID_OTHER";
    public static final String    GROUP_ID_OTHER                      = "YOUR_GROUP_ID_OTHER";
    public static final String    GROUP_ACCOUNT_OTHER                 = "groupuser2";
    public static final String    GROUP_PASSWORD_OTHER                = "YOUR_GROUP_PASSWORD_OTHER";
    /**
     * Each function code is the letter A or Q followed by four digits. A0001 and Q0001 share
     * digits, so the whole code, not just the number, identifies a function.
     */
    public static final String    NEW_ACCOUNT_FUNC                    = "A0001";
    public static final String    QUERY_RECORD_FUNC                   = "Q0001";
    public static final String    CAREGIVER_FUNC                      = "A0005";
    public static final String    ADD_METER_FUNC                      = "A0002";
    public static final String    QUERY_PATIENT_FUNC                  = "Q0005";

    public static final String    QUERY_METER_FUNC                    = "Q0004";
    public static final String    FORGET_PASS_FUNC                    = "Q0006";

    public static final String    CAREGIVER_01                        = "Caregiver01";
}
