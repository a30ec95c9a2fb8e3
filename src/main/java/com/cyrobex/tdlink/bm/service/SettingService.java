/*
 * Keeps app settings, demo measurements and telehealth URL lookups over one SQLite database,
 * through one DAO per table. Settings are written as typed rows built from a name-to-value map,
 * read back into maps by name, and some are copied into shared preferences. Resetting settings
 * writes the same defaults to both the database and shared preferences. Demo data generation reads
 * the target range from shared preferences, builds a batch of synthetic readings in memory and
 * inserts it in one call. newInstance caches one shared instance, but the public constructor can
 * still build separate ones.
 */
package com.cyrobex.tdlink.bm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.TDLinkConst;
import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.dao.MedicalRecordNoteDao;
import com.cyrobex.tdlink.bm.dao.MeterProfileDao;
import com.cyrobex.tdlink.bm.dao.SettingDao;
import com.cyrobex.tdlink.bm.dao.TeleHealthSystemURLDao;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.model.Setting;
import com.cyrobex.tdlink.bm.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SettingService {

    /**
     * Cached instance. It is set on the first newInstance call and never cleared.
     */
    private static SettingService sSettingService = null;

    private SettingDao mSettingDao;

    private TeleHealthSystemURLDao mTeleHealthSystemURLDao;

    private MedicalRecordDao mMedicalRecordDao;

    private MedicalRecordNoteDao mMedicalRecordNoteDao;

    private MeterProfileDao mMeterProfileDao;

    /**
     * Set by createDemoData and clearDemoData. Only createDemoData reads it, when it loads the
     * high target.
     */
    private Context mContext;

    /**
     * Only the first call's db and isDemo are used. Later calls return the cached service even if
     * they pass a different database. The method is synchronized so two threads cannot both build
     * an instance.
     */
    public static synchronized SettingService newInstance(SQLiteDatabase db, boolean isDemo) {

        if (sSettingService == null) {

            sSettingService = new SettingService(db, isDemo);
        }

        return sSettingService;
    }

    /**
     * Every DAO shares the given database. isDemo reaches only MeterProfileDao; the other DAOs
     * take the demo flag per call.
     */
    public SettingService(SQLiteDatabase db, boolean isDemo) {

        mSettingDao = new SettingDao(db);
        mTeleHealthSystemURLDao = new TeleHealthSystemURLDao(db);
        mMedicalRecordDao = new MedicalRecordDao(db);
        mMedicalRecordNoteDao = new MedicalRecordNoteDao(db);
        mMeterProfileDao = new MeterProfileDao(db, isDemo);
    }

    /**
     * Builds synthetic ear-temperature readings, one per minute, in five blocks. The values walk
     * within the target range saved in shared preferences. All records are inserted together at
     * the end.
     */
    public void createDemoData(Context context) {

        mContext = context;

        // Float.valueOf throws NumberFormatException if the stored preference text is not numeric.
        float targetLow = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "TM_TARGET_LOW",
                PreferenceDefaultValue.TM_TARGET_LOW).toString());
        float targetHigh = Float.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext,
                "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH).toString());
        float value = 0.0f;
        float avgValue = 0.0f;
        float step = 0.0f;
        Calendar calendar;
        Calendar calendarStart;

        // Day offsets for the five blocks. They are counted from the start of the current month,
        // not from today (see the DAY_OF_MONTH step).
        List<Integer> dayList = new ArrayList<Integer>();
        dayList.add(150);
        dayList.add(90);
        dayList.add(60);
        dayList.add(5);
        dayList.add(0);

        // Block lengths in hours, used in turn for the five blocks: 8, 4, 1, 8, 4.
        List<Integer> periodList = new ArrayList<Integer>();
        periodList.add(8);
        periodList.add(4);
        periodList.add(1);

        // The walk starts at the midpoint and moves a tenth of the range per minute. For example,
        // a low of 36 and a high of 38 give a start of 37 and a step of 0.2.
        avgValue = ((targetHigh - targetLow) / 2) + targetLow;
        value = avgValue;
        step = (targetHigh - targetLow) / 10;

        int periodIndex = 0;

        List<MedicalRecord> list = new ArrayList<MedicalRecord>();

        for (int n = 0; n < dayList.size(); n++) {

            int day = dayList.get(n);

            calendar = Calendar.getInstance();
            // The calendar is lenient, so a zero or negative day rolls back into earlier months.
            // Offset 0 gives the last day of the previous month, and offset 5 gives five days
            // before that.
            calendar.set(Calendar.DAY_OF_MONTH, -day);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            // A copy of the block's 01:00 start. It is shared as the start time of every record in
            // the block, while the measure time advances minute by minute.
            calendarStart = Calendar.getInstance();
            calendarStart.setTime(calendar.getTime());

            List<MedicalRecord> dayRecords = new ArrayList<MedicalRecord>();

            // One record per minute. The five blocks give 480, 240, 60, 480 and 240 records, 1500
            // in total.
            int count = periodList.get(periodIndex) * 60;

            periodIndex++;

            // Wraps the index so the three lengths repeat.
            if (periodIndex > 2)
                periodIndex = 0;

            for (int i = 0; i < count; i++) {

                // Advances before recording, so a block's first reading is at 01:01 and the last
                // one at start plus count minutes.
                calendar.add(Calendar.MINUTE, 1);

                MedicalRecord record = new MedicalRecord();

                record.setMeasureDateTime(calendar.getTimeInMillis());
                record.setStartDateTime(calendarStart.getTimeInMillis());
                record.setMeasurementType(PCLinkLibraryEnum.MeasurementType.Ear.getValue());
                record.setValue1(value);
                record.setIsDemo(1);
                record.setRecStatus(1);
                record.setRecStatus2(1);
                dayRecords.add(record);

                // value is not reset between blocks, so the walk continues across days. An
                // out-of-range value snaps back to the midpoint. Otherwise a step that overshoots
                // is undone and reversed. With the example range, the values go 37.8, 38.0, then
                // 38.2 is undone, and the next values are 37.8, 37.6 and so on.
                if (value < targetLow || value > targetHigh) {

                    value = avgValue;
                }
                else {

                    value += step;

                    if (value > targetHigh || value < targetLow) {

                        step = -step;
                        value += step;
                    }
                }

            }

            // Blocks are only collected here; nothing touches the database until the loop ends.
            list.addAll(dayRecords);

            try {

                // Pauses 1 ms between blocks. Any exception from the pause, including
                // interruption, is ignored.
                Thread.sleep(1);
            }
            catch (Exception e) {

            }

        }

        mMedicalRecordDao.insertMedicalRecords(list);
    }

    /**
     * Deletes records, notes and meter profiles for the given demo flag. Settings and shared
     * preferences are left as they are.
     */
    public void clearDemoData(Context context, boolean isDemo) {

        mContext = context;

        mMedicalRecordDao.deleteAllRecord(isDemo);

        mMedicalRecordNoteDao.deleteAllRecord(isDemo);

        mMeterProfileDao.deleteAll(isDemo);

    }

    /**
     * Treats a missing DEMO_UPDATED_DATE preference, read as the -1 default, as meaning no demo
     * data exists yet.
     */
    private boolean isCreatedDemo(Context context) {

        boolean isCreated = true;

        long lastDate = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE",
                -1L).toString());

        if (lastDate == -1) {

            isCreated = false;
        }

        return isCreated;

    }

    /**
     * Returns two values. Index 0 is the last update's position in a repeating 30-day cycle
     * counted from DEMO_CREATE_DATE, starting at 1. Index 1 is the day difference from the last
     * update to now, minus one.
     */
    private int[] getInsertDemoStartPos(Context context) {

        int[] posArray = new int[2];

        Calendar calendarLastDate = Calendar.getInstance();
        Calendar calendarFixedDate = Calendar.getInstance();
        Calendar calendarNow = Calendar.getInstance();

        long lastDate = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_UPDATED_DATE",
                -1L).toString());
        long fixedDate = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_CREATE_DATE",
                -1L).toString());

        if (lastDate == -1) {

            // With no recorded update, the last date is taken as 30 days before now.
            calendarLastDate.add(Calendar.DATE, -30);
        }
        else {

            calendarLastDate.setTimeInMillis(lastDate);
        }

        calendarFixedDate.setTimeInMillis(fixedDate);

        int fixedDateRangeDiff = (int) DateUtils.calculateDifferenceDays(calendarFixedDate.getTime(),
                calendarLastDate.getTime());
        // Java's % keeps the sign, so a difference of 0 gives -1 % 30 = -1 and position 0. A
        // difference of 45 gives 44 % 30 = 14 and position 15.
        fixedDateRangeDiff = (fixedDateRangeDiff - 1) % 30;
        posArray[0] = fixedDateRangeDiff + 1;

        int insertDateRangeDiff = (int) DateUtils.calculateDifferenceDays(calendarLastDate.getTime(),
                calendarNow.getTime());
        insertDateRangeDiff -= 1;
        posArray[1] = insertDateRangeDiff;

        // When the adjusted difference is 0, the count becomes 1 only if the calendar day of the
        // month has advanced. Across a month boundary, such as the 31st to the 1st, it stays 0.
        if (insertDateRangeDiff == 0) {

            if (calendarLastDate.get(Calendar.DAY_OF_MONTH) < calendarNow.get(Calendar.DAY_OF_MONTH)) {

                posArray[1] = 1;
            }
        }

        return posArray;
    }

    /**
     * Passes null for the measurement type and for both dates, leaving only the demo flag as a
     * filter.
     */
    public int findMedicalRecordCount(boolean isDemo) {

        return mMedicalRecordDao.findMedicalRecordCountByMTypeAndStartDateAndEndDate(null, null, null, isDemo);
    }

    /**
     * Unlike clearDemoData, this deletes every note whatever the demo flag, and it also clears all
     * settings. Shared preferences are not touched.
     */
    public void resetDataBase(Context context, boolean isDemo) {

        mMedicalRecordNoteDao.deleteAll();
        mMedicalRecordDao.deleteAllRecord(isDemo);
        mMeterProfileDao.deleteAll(isDemo);
        mSettingDao.deleteAll();
    }

    /**
     * Turns each map entry into a Setting row typed by the value's runtime class. A Boolean is
     * stored as the int 1 or 0. Any other type, or null, gives a row with only its name set, and
     * that row is still included.
     */
    public void updateSettingConfig(Map<String, ?> settings) {

        List<Setting> list = new ArrayList<Setting>();

        Iterator<String> keys = settings.keySet().iterator();

        while (keys.hasNext()) {

            String key = keys.next();

            Object value = settings.get(key);

            Setting setting = new Setting();
            setting.setConfName(key);

            // value types: 0 = int, 1 = string, 2 = float
            if (value instanceof Boolean) {

                boolean boolValue = (Boolean) value;

                setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_INT);

                if (boolValue) {

                    setting.setConfIntValue(1);
                }
                else {

                    setting.setConfIntValue(0);
                }
            }
            else if (value instanceof Integer) {

                setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_INT);
                setting.setConfIntValue((Integer) value);

            }
            else if (value instanceof String) {

                setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING);
                setting.setConfStrValue((String) value);

            }
            else if (value instanceof Float) {

                setting.setConfValueType(TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT);
                // The unchecked cast unboxes the Float; the instanceof check above guarantees it
                // succeeds.
                setting.setConfFtValue((float) value);
            }

            list.add(setting);

        }

        // Every built row goes to the DAO in one call.
        mSettingDao.updateSetting(list);

    }

    /**
     * Copies five settings from the database into shared preferences so both stores agree.
     */
    public void updateSettingConfigToPreference(Context context) {

        List<String> inValueName = new ArrayList<String>();

        inValueName.add("TELEHEALTH_URL");
        inValueName.add("TM_ALERT_MIN");
        inValueName.add("TM_TARGET_HIGH");
        inValueName.add("TM_TARGET_LOW");
        inValueName.add("USER_PHOTO");

        // Forcing the string type reads each row's string column even when the row was stored as
        // int or float. A name with no row makes map.get return null, and that null is passed to
        // the preference call.
        Map<String, Object> map = findSettings(inValueName, TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING);

        SharePreferencesUtils.setValueToSharedPreferences(context, "TELEHEALTH_URL", map.get("TELEHEALTH_URL"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_ALERT_MIN", map.get("TM_ALERT_MIN"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_TARGET_HIGH", map.get("TM_TARGET_HIGH"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_TARGET_LOW", map.get("TM_TARGET_LOW"));
        SharePreferencesUtils.setValueToSharedPreferences(context, "USER_PHOTO", map.get("USER_PHOTO"));

    }

    public void clearSettingConfig(Context context) {

        // TM_UNIT and TM_ALERT_MIN are passed as the string "0", so they are stored as
        // string-typed rows. The booleans become int rows with value 0.
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("TM_UNIT", "0");
        settings.put("TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH);
        settings.put("TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW);
        settings.put("TM_ALERT_MIN", "0");
        settings.put("RINGTONE_URL", "");
        settings.put("TELEHEALTH_URL", "");
        settings.put("TELEHEALTH_SITE_NAME", "");
        settings.put("IS_CUSTOM_TELEHEALTH_URL", false);
        settings.put("AUTO_UPLOAD", false);
        settings.put("USER_PHOTO", "");
        updateSettingConfig(settings);

        // The same defaults are written to shared preferences, so later preference reads match the
        // database.
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_UNIT", "0");
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_TARGET_HIGH", PreferenceDefaultValue.TM_TARGET_HIGH);
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_TARGET_LOW", PreferenceDefaultValue.TM_TARGET_LOW);
        SharePreferencesUtils.setValueToSharedPreferences(context, "TM_ALERT_MIN", "0");
        SharePreferencesUtils.setValueToSharedPreferences(context, "RINGTONE_URL", "");
        SharePreferencesUtils.setValueToSharedPreferences(context, "TELEHEALTH_URL", "");
        SharePreferencesUtils.setValueToSharedPreferences(context, "TELEHEALTH_SITE_NAME", "");
        SharePreferencesUtils.setValueToSharedPreferences(context, "IS_CUSTOM_TELEHEALTH_URL", false);
        SharePreferencesUtils.setValueToSharedPreferences(context, "AUTO_UPLOAD", false);
        SharePreferencesUtils.setValueToSharedPreferences(context, "USER_PHOTO", "");
    }

    /**
     * Reads every setting with its own stored type. If two rows share a name, the later row
     * overwrites the earlier one in the map.
     */
    public Map<String, Object> findAllSettingAndUserProfileConfig() {

        List<Setting> list = mSettingDao.findAllSetting();

        Map<String, Object> map = new HashMap<String, Object>();

        for (Setting setting : list) {

            // A placeholder. It is stored as is when the value type matches none of the cases.
            Object value = new Object();

            switch (setting.getConfValueType()) {

            case TDLinkConst.SETTING_CONF_VALUE_TYPE_INT:
                value = setting.getConfIntValue();
                break;
            case TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING:
                value = setting.getConfStrValue();
                break;
            case TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT:
                value = setting.getConfFtValue();
                break;
            case TDLinkConst.SETTING_CONF_VALUE_TYPE_BYTE:
                value = setting.getConfByteValue();
                break;
            }

            map.put(setting.getConfName(), value);

        }

        return map;

    }

    /**
     * Keeps only the rows whose names are in inValueName. A type of -1 reads each row by its
     * stored type; any other value forces that column for every row.
     */
    public Map<String, Object> findSettings(List<String> inValueName, int inValueType) {

        List<Setting> list = mSettingDao.findAllSetting();

        Map<String, Object> map = new HashMap<String, Object>();

        for (Setting setting : list) {

            if (!inValueName.contains(setting.getConfName())) {
                continue;
            }

            // -1 means: use the value type stored with each setting
            int valueType = inValueType;

            if (valueType == -1) {
                valueType = setting.getConfValueType();
            }

            Object value = new Object();

            switch (valueType) {

            case TDLinkConst.SETTING_CONF_VALUE_TYPE_INT:
                value = setting.getConfIntValue();
                break;
            case TDLinkConst.SETTING_CONF_VALUE_TYPE_STRING:
                value = setting.getConfStrValue();
                break;
            case TDLinkConst.SETTING_CONF_VALUE_TYPE_FLOAT:
                value = setting.getConfFtValue();
                break;
            case TDLinkConst.SETTING_CONF_VALUE_TYPE_BYTE:
                value = setting.getConfByteValue();
                break;
            }

            map.put(setting.getConfName(), value);
        }

        return map;

    }

    /**
     * Returns the DAO's list directly; the context argument is not used.
     */
    public List<TeleHealthSystemUrl> findCyroBexTeleHealthServiceList(Context context) {

        return mTeleHealthSystemURLDao.findTeleHealthInfo();

    }
}
