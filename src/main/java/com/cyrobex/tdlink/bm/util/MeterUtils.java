package com.cyrobex.tdlink.bm.util;

import android.content.Context;
import android.text.TextUtils;

import com.cyrobex.tdlink.bm.service.SettingService;

import java.util.HashMap;

/**
 * Manage methods for meters.
 */
public class MeterUtils {

    /**
     * METER and REGISTER_EXTENSION each hold comma-separated "account:value" entries, added in
     * step by addRegisteredMeters.
     */
    private Context context;
    private SettingService service;

    public MeterUtils(Context context, SettingService service) {
        this.context = context;
        this.service = service;
    }

    /**
     * save meters info into setting config
     * @param hasMeter whether the registered meters should be saved as well
     */
    public void saveMeterInfo(boolean hasMeter) {
        String account = SharePreferencesUtils.getValueFromSharedPreferences(context, "USERNAME", "").toString();
        String pwd = SharePreferencesUtils.getValueFromSharedPreferences(context, "PASSWORD", "").toString();
        String meters = SharePreferencesUtils.getValueFromSharedPreferences(context, "METER", "").toString();
        String exts = SharePreferencesUtils.getValueFromSharedPreferences(context, "REGISTER_EXTENSION", "").toString();

        HashMap<String, String> loginInfo = new HashMap<>();
        loginInfo.put("USERNAME", account);
        loginInfo.put("PASSWORD", pwd);
        // Credentials go to the setting config before any meter update.
        service.updateSettingConfig(loginInfo);

        if (hasMeter) {
            HashMap<String, String> meterMap = new HashMap<>();
            meterMap.put("METER", meters);
            meterMap.put("REGISTER_EXTENSION", exts);
            service.updateSettingConfig(meterMap);
        }
    }

    /**
     * Clear registered meter and register extension information of the account.
     *
     * @param account selected to delete.
     * @return indicate the status for operation.
     */
    public boolean clearRegisteredMeters(String account) {
        boolean result;
        // Only the METER result is returned; the result of the extension cleanup is not checked.
        result = clearRegisteredInfos(account, "METER");
        clearRegisteredInfos(account, "REGISTER_EXTENSION");

        return result;
    }

    /**
     * Remove all entries of the account from the value stored under the key.
     *
     * @param account selected to preceding operation.
     * @param key     preference key of the value to clean.
     * @return indicate the status for operation.
     */
    private boolean clearRegisteredInfos(String account, String key) {
        boolean result = false;
        if (!TextUtils.isEmpty(account)) {
            String localValue = SharePreferencesUtils.getValueFromSharedPreferences(context, key, "").toString();
            String content;
            StringBuilder newValue = new StringBuilder();
            // Nothing is written unless some entry of the account is present.
            if (!TextUtils.isEmpty(localValue) && localValue.contains(account + ":")) {
                String[] localArray = localValue.split(",");
                for (String item : localArray) {
                    int countLength = item.length();
                    // Empty items from split are dropped, and the rebuilt value keeps a trailing
                    // comma.
                    if (countLength > 0 && !item.startsWith(account + ":")) {
                        newValue.append(item).append(",");
                    }
                }

                result = true;
                content = newValue.toString();
                // Saved locally first, then mirrored to the setting config under the same key.
                SharePreferencesUtils.setValueToSharedPreferences(context, key, content);

                // update setting config
                HashMap<String, String> meter = new HashMap<>();
                meter.put(key, content);
                service.updateSettingConfig(meter);
            }
        }
        return result;
    }

    /**
     * Add registered meter and its extension to the stored values;
     *
     * @param account account the meter belongs to.
     * @param meter   meter to add.
     * @param ext     register extension to add.
     * @return indicate the status for operation.
     */
    public boolean addRegisteredMeters(String account, String meter, String ext) {
        boolean result = false;
        String entryFormat = "";
        // All three values must be non-empty, otherwise nothing is stored and false is returned.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(meter) && !TextUtils.isEmpty(ext)) {

            String localValue;

            localValue = SharePreferencesUtils.getValueFromSharedPreferences(context, "METER", "").toString();
            String localExt = SharePreferencesUtils.getValueFromSharedPreferences(context, "REGISTER_EXTENSION", "").toString();
            String content;
            // content is not blank: append only if the meter is not registered yet.
            if (!TextUtils.isEmpty(localValue)) {
                // The duplicate check looks only at METER. When it skips, the extension is not
                // added either, which keeps both lists in step.
                if (!("," + localValue + ",").contains("," + account + ":" + meter + ",")) {
                    entryFormat = ",%s:%s";
                }
            } else {
                // The first entry gets no leading comma. For example, "" becomes "a:m1", and a
                // later add of m2 gives "a:m1,a:m2".
                entryFormat = "%s:%s";
            }

            // an empty format means nothing has to be added.
            if (entryFormat.length() > 0) {
                result = true;
                content = localValue + String.format(entryFormat, account, meter);
                String contentExt = localExt + String.format(entryFormat, account, ext);
                // local
                SharePreferencesUtils.setValueToSharedPreferences(context, "METER", content);
                SharePreferencesUtils.setValueToSharedPreferences(context, "REGISTER_EXTENSION", contentExt);

                // update setting config
                HashMap<String, String> meterMap = new HashMap<>();
                meterMap.put("METER", content);
                meterMap.put("REGISTER_EXTENSION", contentExt);
                service.updateSettingConfig(meterMap);
            }
        }
        return result;
    }


    /**
     * Get infos registered for current account
     *
     * @param account indicate which account will be investigate.
     * @param key     indicate which value need to query.
     * @param limit   maximum number of entries, 0 or less for no limit.
     * @return registered entries, one per line.
     */
    private String getRegisteredInfos(String account, String key, int limit) {
        String result = "";
        if (!TextUtils.isEmpty(account)) {
            String localValue = SharePreferencesUtils.getValueFromSharedPreferences(context, key, "").toString();
            StringBuilder newValue = new StringBuilder();
            if (!TextUtils.isEmpty(localValue) && localValue.contains(account + ":")) {
                String[] localArray = localValue.split(",");
                int count = 0;
                for (String item : localArray) {
                    int countLength = item.length();
                    // Checked before each item, so at most limit matching entries are returned.
                    if (limit > 0) {
                        if (count == limit) {
                            break;
                        }
                    }
                    if (countLength != 0 && item.startsWith(account + ":")) {

                        // itemArray[1] is the text between the first and second colon. For
                        // example, "a:m1" becomes "-m1\n".
                        String[] itemArray = item.split(":");
                        // "-" is for UI layout.
                        newValue.append("-").append(itemArray[1]).append("\n");
                        count++;
                    }
                }

                result = newValue.toString();
            }
        }
        return result;
    }

    public String getRegisteredMeters(String account) {
        // Only the first three entries of the account are listed.
        int limitCount = 3;
        return getRegisteredInfos(account, "METER", limitCount);
    }

    public String getRegisteredExts(String account) {
        int limitCount = 3;
        return getRegisteredInfos(account, "REGISTER_EXTENSION", limitCount);
    }
}
