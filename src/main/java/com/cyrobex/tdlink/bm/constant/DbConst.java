/*
 * Holds the SQLite schema for the app's database: the file name and version, one CREATE TABLE
 * statement per table, seed rows for the setting table, upgrade scripts for versions 3, 4 and 6,
 * and parallel arrays describing telehealth site rows. The CREATE statements already contain every
 * column the upgrade scripts add, so a database created fresh and one upgraded step by step end
 * with the same columns. The version 6 script adds five medical_record columns and
 * device_extension to both profile tables, then inserts the USER_NO, AGE, SHEALTH_SW and
 * SHEALTH_AUTO_SW setting rows, which must not already exist because conf_name is UNIQUE. Setting
 * rows pair conf_value_type 0 with conf_int_value and 1 with conf_str_value.
 */
package com.cyrobex.tdlink.bm.constant;

import java.util.Arrays;
import java.util.List;

public class DbConst {

    public static final String DATABASE_NAME = "TDLink_BM.db";
    /**
     * Schema version these constants describe; each upgrade script name below carries the version
     * it brings the schema to, up to this one.
     */
    public static final int DATABASE_VERSION = 6;

    /**
     * One statement per element, six in all, in the order medical_record, setting, meter_profile,
     * demo_meter_profile, medical_record_note, tele_health_system_url. IF NOT EXISTS lets the list
     * run against a database that already has some of these tables without failing. No foreign
     * keys are declared, so meter_profile_id and medical_record_id are plain integers the database
     * does not check. The two profile tables have identical columns, and device_mac is UNIQUE
     * within each, so one MAC can appear once per table.
     */
    public static final String[] CREATE_TABLES_SQL = new String[]{
            //record table
            " CREATE TABLE IF NOT EXISTS medical_record ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "m_type INTEGER          NOT NULL DEFAULT 0,                        " +
                    "m_datetime INTEGER          NOT NULL,                                  " +
                    "start_datetime INTEGER          NOT NULL,                                  " +
                    "value_1 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_2 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_3 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_4 REAL             NOT NULL DEFAULT 0,                        " +
                    "value_5 REAL             DEFAULT 0,                                 " +
                    "measure_slot INTEGER,                                                    " +
                    "meter_profile_id INTEGER          NOT NULL,                                  " +
                    "raw_data TEXT,                                                       " +
                    "rec_status INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
                    "rec_status2 INTEGER          NOT NULL DEFAULT 0,\t\t                   " +
                    "data_sys_id TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "gid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "pid TEXT,\t\t\t\t\t\t\t\t\t\t\t\t\t   " +
                    "isdemo INTEGER          NOT NULL DEFAULT 0,                     " +
                    "extension_id INTEGER          NOT NULL DEFAULT 1,\t\t                   " +
                    "content TEXT);",
            //setting table
            " CREATE TABLE IF NOT EXISTS setting ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "conf_name TEXT             NOT NULL UNIQUE,                           " +
                    "conf_value_type INTEGER          NOT NULL,                                  " +
                    "conf_int_value INTEGER,                                                    " +
                    "conf_str_value TEXT,                                                       " +
                    "conf_ft_value REAL,                                                       " +
                    "conf_byte_value BLOB " +
                    ");                                                     ",
            //meter profile table
            " CREATE TABLE IF NOT EXISTS meter_profile ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "device_type TEXT             NOT NULL,                                  " +
                    "device_id TEXT             NOT NULL,                                  " +
                    "device_mac TEXT             NOT NULL UNIQUE,                           " +
                    "device_extension INTEGER          NOT NULL DEFAULT 1,\t                   " +
                    "last_import BLOB " +
                    ");                                                     ",
            //meter profile DEMO table
            " CREATE TABLE IF NOT EXISTS demo_meter_profile ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "device_type TEXT             NOT NULL,                                  " +
                    "device_id TEXT             NOT NULL,                                  " +
                    "device_mac TEXT             NOT NULL UNIQUE,                           " +
                    "device_extension INTEGER          NOT NULL DEFAULT 1,\t                   " +
                    "last_import BLOB " +
                    ");                                                     ",
            //record note table
            " CREATE TABLE IF NOT EXISTS medical_record_note ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "medical_record_id INTEGER          NOT NULL,                                  " +
                    "m_datetime INTEGER          NOT NULL,                                  " +
                    "category INTEGER          NOT NULL,                                  " +
                    "content TEXT             NOT NULL,\t                                " +
                    "isdemo INTEGER          NOT NULL DEFAULT 0 " +
                    ");                      ",
            //telehealth system url
            " CREATE TABLE IF NOT EXISTS tele_health_system_url ( " +
                    "_id INTEGER          PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                    "site_name TEXT             NOT NULL,                                  " +
                    "url TEXT             NOT NULL,                                  " +
                    "encryption INTEGER          NOT NULL DEFAULT 1,                        " +
                    "encryption_key BLOB " +
                    ");"
    };
    /**
     * Nine INSERT statements held in one string. Because conf_name is UNIQUE, running them against
     * a table that already has any of these names fails with a constraint error. Integer values
     * are written as quoted text such as '170', which SQLite's INTEGER affinity stores as
     * integers. HEIGHT 170 matches PreferenceDefaultValue.HEIGHT, and every conf_name here equals
     * the PreferenceKey constant of the same name.
     */
    public final static String DEFAULT_SETTING_SQL =
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  " +
                    "VALUES(  'HEIGHT', 0, '170'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  " +
                    "VALUES('GENDER_TYPE', 1, '0'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  " +
                    "VALUES('WEIGHT_UNIT', 1, '0'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  " +
                    "VALUES('USER_PHOTO', 1, ''); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  " +
                    "VALUES('WEIGHT_TARGET', 0, '0'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  " +
                    "VALUES(  'USER_NO', 0, '0'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  " +
                    "VALUES(  'AGE', 0, '0'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  " +
                    "VALUES('SHEALTH_SW', 1, '0'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  " +
                    "VALUES('SHEALTH_AUTO_SW', 1, '0');";
    //upgrade to v.3
    public final static String UPGRADE_V3_SQL_SCRIPTS_STEP_1 =
            " ALTER TABLE medical_record ADD data_sys_id TEXT;";
    /**
     * Runs after STEP_1 has added data_sys_id; that column has no default, so every row that
     * existed before the upgrade reads back with data_sys_id NULL.
     */
    public final static String UPGRADE_V3_SQL_SCRIPTS_STEP_2 =
            " SELECT * FROM medical_record;";
    //upgrade to v.4
    public final static String UPGRADE_V4_SQL_SCRIPTS_STEP_1 =
            " ALTER TABLE medical_record_note ADD m_datetime INTEGER NOT NULL DEFAULT 0;";
    /**
     * Pairs with STEP_1 above, which adds m_datetime to medical_record_note. SQLite rejects ALTER
     * TABLE ADD of a NOT NULL column without a non-null default, which is why STEP_1 gives DEFAULT
     * 0 while the CREATE statement has none; notes that existed before the upgrade read back here
     * with m_datetime 0.
     */
    public final static String UPGRADE_V4_SQL_SCRIPTS_STEP_2 =
            " SELECT * FROM medical_record_note;";
    //upgrade to v.6
    public final static String[] UPGRADE_V6_SQL_SCRIPTS_STEP = {
            " ALTER TABLE medical_record ADD rec_status2 INTEGER NOT NULL DEFAULT 0;",
            " ALTER TABLE medical_record ADD gid TEXT;",
            " ALTER TABLE medical_record ADD pid TEXT;",
            " ALTER TABLE medical_record ADD extension_id INTEGER NOT NULL DEFAULT 1;",
            " ALTER TABLE medical_record ADD content TEXT;",
            " ALTER TABLE meter_profile ADD device_extension INTEGER NOT NULL DEFAULT 1;",
            " ALTER TABLE demo_meter_profile ADD device_extension INTEGER NOT NULL DEFAULT 1;",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  " +
                    "VALUES(  'USER_NO', 0, '0'); " +
                    "INSERT INTO setting ( conf_name, conf_value_type, conf_int_value)  " +
                    "VALUES(  'AGE', 0, '0');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  " +
                    "VALUES('SHEALTH_SW', 1, '0');",
            " INSERT INTO setting ( conf_name, conf_value_type, conf_str_value)  " +
                    "VALUES('SHEALTH_AUTO_SW', 1, '0');"
    };
    /**
     * Entry i of this array, TELE_HEALTH_SITE_NAMES, TELE_HEALTH_ENCRYPTIONS and
     * TELE_HEALTH_ENCRYPTION_KEYS together line up with the url, site_name, encryption and
     * encryption_key columns of one tele_health_system_url row. Each holds one entry now, and all
     * four must keep the same length and order.
     */
    public final static String[] TELE_HEALTH_URLS = new String[]{
            "http://telehealth.vendor.example/DeliverData/GatewayAPI.aspx",
    };
    /**
     * Site name for the URL at the same index in TELE_HEALTH_URLS.
     */
    public final static String[] TELE_HEALTH_SITE_NAMES = new String[]{
            "Example Health Site",
    };
    /**
     * 1 for the single site, the same value as the encryption column's default.
     */
    public final static int[] TELE_HEALTH_ENCRYPTIONS = new int[]{1};
    /**
     * Arrays.asList gives a fixed-size list backed by its argument array, so entries cannot be
     * added or removed, but each byte[] inside is still a mutable array shared by every reader of
     * this static field. The single key is 16 bytes long.
     */
    public final static List<byte[]> TELE_HEALTH_ENCRYPTION_KEYS = Arrays.asList(
            new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
}
