/*
 * Default values for settings; every field except IS_DIFF_PROFILE and INTERVAL_FOR_BACKGROUND
 * shares its name with a PreferenceKey constant. Types vary by value: several choices are numeric
 * strings such as "0", times are "HH:mm" text, and the targets are boxed Integer or Float.
 */
package com.cyrobex.tdlink.bm.constant;

public class PreferenceDefaultValue {
    public static final boolean NEED_INIT = true;
    /**
     * The same 170 that DbConst.DEFAULT_SETTING_SQL seeds into the HEIGHT setting row.
     */
    public static final int HEIGHT = 170;
    public static final String GENDER_TYPE = "0";
    public static final String WEIGHT_UNIT = "0";
    public static final int WEIGHT_TARGET = 72;
    public static final int USER_NO = 0;
    public static final boolean IS_DIFF_PROFILE = true;
    public static final boolean DEMO_MODE = false;
    public static final String LUNCH_TIME = "12:00";
    public static final String BREAKFAST_TIME = "08:00";
    public static final String DINNER_TIME = "18:00";
    public static final String INTERVAL = "5";
    public static final String INTERVAL_FOR_BACKGROUND = "60";
    public static final Float EAT_TIME = 1f;
    public static final boolean AUTO_DELETE = false;
    public static final Float TM_TARGET_LOW = 34.7f;
    public static final Float TM_TARGET_HIGH = 37.3f;
    public static final String TM_UNIT = "0";
    public static final String TM_BATTERY_ALERT_SEC = "30";
    public static final Integer AC_TARGET_LOW = 70;
    public static final Integer AC_TARGET_HIGH = 100;
    /**
     * PC_TARGET_LOW, and GEN_TARGET_LOW through it, take their value from AC_TARGET_LOW, so
     * changing the 70 there moves all three; GEN_TARGET_HIGH likewise follows AC_TARGET_HIGH at
     * 100.
     */
    public static final Integer PC_TARGET_LOW = AC_TARGET_LOW;
    public static final Integer PC_TARGET_HIGH = 140;
    public static final Integer GEN_TARGET_LOW = PC_TARGET_LOW;
    public static final Integer GEN_TARGET_HIGH = AC_TARGET_HIGH;
    public static final Integer SYS_TARGET_LOW = 90;
    public static final Integer SYS_TARGET_HIGH = 119;
    public static final Integer DIA_TARGET_LOW = 60;
    public static final Integer DIA_TARGET_HIGH = 79;
    public static final int AGE = 0;
    public static final String TELEHEALTH_SITE_NAME = "";
    public static final String TELEHEALTH_URL = "";
    public static final Integer BIRTHDAY_YEAR = 1978;
    public static final Integer BIRTHDAY_MONTH = 0;
    /**
     * Together with the two lines above, the birthday default is year 1978, month 0, day 20.
     */
    public static final Integer BIRTHDAY_DAY = 20;
    public static final boolean IS_CUSTOM_TELEHEALTH_URL = false;
    public static final String TM_ALERT_MIN = "0";
    public static final String SLEEP_TIME = "23:00";
    public static final String GET_UP_TIME = "07:00";
    public static final int RINGTONE_SECOND = 10;
    /**
     * The same "0" strings DbConst seeds for the SHEALTH_SW and SHEALTH_AUTO_SW setting rows.
     */
    public static final String SHEALTH_SW = "0";
    public static final String SHEALTH_AUTO_SW = "0";
    public static final int REGISTER_EXTENSION = 0;
    public static final int IMPORT_EXTENSION = 0;
    public static final int IMPORT_EXTENSION2 = 0;
    public static final boolean AUTO_UPLOAD = false;
}
