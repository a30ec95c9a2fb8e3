/*
 * String keys for stored settings, where each constant's value is identical to its field name.
 * Saved data is found by the key text, not the field, so changing a value means data saved under
 * the old text is no longer reached through that constant. Nine of these (HEIGHT, GENDER_TYPE,
 * WEIGHT_UNIT, USER_PHOTO, WEIGHT_TARGET, USER_NO, AGE, SHEALTH_SW, SHEALTH_AUTO_SW) are also the
 * conf_name values DbConst seeds into the setting table, and most keys have a same-named default
 * in PreferenceDefaultValue.
 */
package com.cyrobex.tdlink.bm.constant;

public class PreferenceKey {
    public static final String NEED_INIT = "NEED_INIT";
    public static final String HEIGHT = "HEIGHT";
    public static final String GENDER_TYPE = "GENDER_TYPE";
    public static final String WEIGHT_UNIT = "WEIGHT_UNIT";
    public static final String WEIGHT_TARGET = "WEIGHT_TARGET";
    public static final String USER_NO = "USER_NO";
    public static final String DEMO_MODE = "DEMO_MODE";
    /**
     * Unlike every other key here, these three values end with an underscore that is part of the
     * key text.
     */
    public static final String BLE_PAIRED_METER_NAME_ = "BLE_PAIRED_METER_NAME_";
    public static final String BLE_PAIRED_METER_ADDR_ = "BLE_PAIRED_METER_ADDR_";
    public static final String BLE_PAIRED_METER_INIT_ = "BLE_PAIRED_METER_INIT_";
    public static final String LUNCH_TIME = "LUNCH_TIME";
    public static final String BREAKFAST_TIME = "BREAKFAST_TIME";
    public static final String DINNER_TIME = "DINNER_TIME";
    public static final String INTERVAL = "INTERVAL";
    public static final String EAT_TIME = "EAT_TIME";
    public static final String AUTO_DELETE = "AUTO_DELETE";
    public static final String TM_TARGET_LOW = "TM_TARGET_LOW";
    public static final String TM_TARGET_HIGH = "TM_TARGET_HIGH";
    public static final String TM_UNIT = "TM_UNIT";
    public static final String TM_BATTERY_ALERT_SEC = "TM_BATTERY_ALERT_SEC";
    public static final String AC_TARGET_LOW = "AC_TARGET_LOW";
    public static final String AC_TARGET_HIGH = "AC_TARGET_HIGH";
    public static final String PC_TARGET_LOW = "PC_TARGET_LOW";
    public static final String PC_TARGET_HIGH = "PC_TARGET_HIGH";
    public static final String GEN_TARGET_LOW = "GEN_TARGET_LOW";
    public static final String GEN_TARGET_HIGH = "GEN_TARGET_HIGH";
    public static final String SYS_TARGET_LOW = "SYS_TARGET_LOW";
    public static final String SYS_TARGET_HIGH = "SYS_TARGET_HIGH";
    public static final String DIA_TARGET_LOW = "DIA_TARGET_LOW";
    public static final String DIA_TARGET_HIGH = "DIA_TARGET_HIGH";
    public static final String AGE = "AGE";
    /**
     * METER has no default in PreferenceDefaultValue; TEMP_METER at the end is a separate key.
     */
    public static final String METER = "METER";
    public static final String PATIENT_ID = "PATIENT_ID";
    public static final String BIRTHDAY_YEAR = "BIRTHDAY_YEAR";
    public static final String BIRTHDAY_MONTH = "BIRTHDAY_MONTH";
    public static final String BIRTHDAY_DAY = "BIRTHDAY_DAY";
    public static final String TELEHEALTH_SITE_NAME = "TELEHEALTH_SITE_NAME";
    public static final String TELEHEALTH_URL = "TELEHEALTH_URL";
    public static final String IS_CUSTOM_TELEHEALTH_URL = "IS_CUSTOM_TELEHEALTH_URL";
    public static final String TM_ALERT_MIN = "TM_ALERT_MIN";
    public static final String SLEEP_TIME = "SLEEP_TIME";
    public static final String GET_UP_TIME = "GET_UP_TIME";
    public static final String RINGTONE_SECOND = "RINGTONE_SECOND";
    public static final String RINGTONE_URL = "RINGTONE_URL";
    /**
     * This key, RINGTONE_URL above, and the NOTE_, DEVICE_ID and DEVICE_TYPE keys below have no
     * default in PreferenceDefaultValue.
     */
    public static final String LAST_UPLOAD_TIME = "LAST_UPLOAD_TIME";
    public static final String NOTE_TYPE = "NOTE_TYPE";
    public static final String NOTE_CONTENT = "NOTE_CONTENT";
    public static final String NOTE_DATE = "NOTE_DATE";
    public static final String NOTE_TIME = "NOTE_TIME";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String DEVICE_TYPE = "DEVICE_TYPE";
    public static final String SHEALTH_SW = "SHEALTH_SW";
    public static final String SHEALTH_AUTO_SW = "SHEALTH_AUTO_SW";
    /**
     * Seeded by DbConst as a string-typed setting row (conf_value_type 1), and has no entry in
     * PreferenceDefaultValue.
     */
    public static final String USER_PHOTO = "USER_PHOTO";
    public static final String HEIGHT_X_POSITION = "HEIGHT_X_POSITION";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String GROUP_ID = "GROUP_ID";
    /**
     * These three default to int 0 in PreferenceDefaultValue; TEMP_REGISTER_EXTENSION below has no
     * default.
     */
    public static final String REGISTER_EXTENSION = "REGISTER_EXTENSION";
    public static final String IMPORT_EXTENSION = "IMPORT_EXTENSION";
    public static final String IMPORT_EXTENSION2 = "IMPORT_EXTENSION2";
    /**
     * The three confirmation keys and the four SEND_ keys further down have no defaults in
     * PreferenceDefaultValue.
     */
    public static final String HELP_DIALOG_CONFIRMED = "HELP_DIALOG_CONFIRMED";
    public static final String TM_HELP_CONFIRMED = "TM_HELP_CONFIRMED";
    public static final String EULA_CONFIRMED = "EULA_CONFIRMED";
    /**
     * USERNAME, PASSWORD and EMAIL have no defaults, and their TEMP_ counterparts below are
     * different key text, so a value stored under one is not read under the other.
     */
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String EMAIL = "EMAIL";
    public static final String BODY_FAT = "BODY_FAT";
    public static final String AUTO_UPLOAD = "AUTO_UPLOAD";
    public static final String DEMO_CREATE_DATE = "DEMO_CREATE_DATE";
    public static final String DEMO_UPDATED_DATE = "DEMO_UPDATED_DATE";
    /**
     * Each TEMP_ key is an existing key's text with a TEMP_ prefix, TEMP_METER included, giving a
     * second slot per setting; nothing in the key text ties the two slots together, so any copying
     * between them is left to the code that uses them.
     */
    public static final String TEMP_PASSWORD = "TEMP_PASSWORD";
    public static final String TEMP_EMAIL = "TEMP_EMAIL";
    public static final String TEMP_USERNAME = "TEMP_USERNAME";
    public static final String TEMP_GENDER_TYPE = "TEMP_GENDER_TYPE";
    public static final String TEMP_TELEHEALTH_SITE_NAME = "TEMP_TELEHEALTH_SITE_NAME";
    public static final String TEMP_TELEHEALTH_URL = "TEMP_TELEHEALTH_URL";
    public static final String TEMP_REGISTER_EXTENSION = "TEMP_REGISTER_EXTENSION";
    public static final String TEMP_BIRTHDAY_YEAR = "TEMP_BIRTHDAY_YEAR";
    public static final String TEMP_BIRTHDAY_MONTH = "TEMP_BIRTHDAY_MONTH";
    public static final String TEMP_BIRTHDAY_DAY = "TEMP_BIRTHDAY_DAY";
    public static final String TEMP_USER_PHOTO = "TEMP_USER_PHOTO";
    public static final String SEND_CSV_FILE = "SEND_CSV_FILE";
    public static final String SEND_LOG_FILE = "SEND_LOG_FILE";
    public static final String SEND_TREND_CHART_FILE = "SEND_TREND_CHART_FILE";
    public static final String SEND_CSV_NOTE_FILE = "SEND_CSV_NOTE_FILE";
    public static final String TEMP_METER = "TEMP_METER";
}
