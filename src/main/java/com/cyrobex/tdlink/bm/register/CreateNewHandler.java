/*
 * Runs the two server calls of account creation. showDlg opens CreateNew and gives it the
 * WebServiceFunc whose replies come back to this listener. A successful new-account reply makes
 * this handler build and send the caregiver request. A successful caregiver reply makes it gather
 * the TEMP_ preferences and pass them, with the returned caregiver and cname, to SettingUpload. A
 * retcode other than "00" at either step ends the chain with an error dialog.
 */
package com.cyrobex.tdlink.bm.register;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.cyrobex.interfaces.WebServiceFuncListener;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.PreferenceDefaultValue;
import com.cyrobex.tdlink.bm.constant.WebServiceConst;
import com.cyrobex.tdlink.bm.fragment.CreateNew;
import com.cyrobex.tdlink.bm.fragment.SettingUpload;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.webservice.WebServiceFunc;
import com.cyrobex.tdlink.bm.webservice.WebServiceIDataCaregiver;
import com.cyrobex.tdlink.bm.webservice.WebServiceRegister;

/**
 * Creates an account for SettingUpload: CreateNew sends the new account (A0001), this handler then
 * maps it to the caregiver (A0005) and logs in through SettingUpload.afterCaregiver with the TEMP_
 * values CreateNew saved.
 */
public class CreateNewHandler implements WebServiceFuncListener {
    private SettingUpload parent;
    private Activity activity;
    private FragmentManager fm;
    private WebServiceFunc mWebServiceFunc;
    private CreateNew mCreateNew;

    public CreateNewHandler(SettingUpload parent) {
        this.parent = parent;
        // Taken once at construction, so parent must already be attached. Its activity must be a
        // MainActivity for the casts used throughout.
        this.activity = parent.getActivity();
        fm = ((MainActivity) activity).getSupportFragmentManager();
        // This handler is the listener of its WebServiceFunc, so requests CreateNew sends through
        // it report here.
        mWebServiceFunc = new WebServiceFunc(activity, this);
    }

    public void showDlg() {
        // A new dialog on each call. The reference is kept so onBack and onActivityResult can
        // reach it.
        mCreateNew = CreateNew.newInstance(this, mWebServiceFunc);
        mCreateNew.show(fm, CreateNew.TAG);
    }

    public void onBack() {
        if (mCreateNew != null) {
            // Tolerates state loss, so back still works after the activity has saved its state.
            // Clearing the reference makes later activity results drop.
            mCreateNew.dismissAllowingStateLoss();
            mCreateNew = null;
        }
    }

    /**
     * Activity results reach CreateNew only while it is open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCreateNew != null) {
            mCreateNew.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAfterNewAccount(String retcode, String retmsg, String caregiver, String cname) {
        if (!retcode.equals("00")) {
            // Failure replies must carry a numeric retcode, or NumberFormatException is thrown.
            GuiUtils.showLoginConfirmDlg(activity, ((MainActivity) activity).getErrString(Integer.valueOf(retcode)));
            return;
        }

        // The same service and iData credentials as the new-account request of CreateNew.
        String url = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_TELEHEALTH_URL", "").toString();
        // Two credential sets: the first for the first TELE_HEALTH_URLS entry, the second for
        // every other URL, including an empty one.
        String account = "SERVICE_ACCOUNT_A";
        String password = "SERVICE_PASSWORD_A";
        String iDataAccount = "IDATA_ACCOUNT_A";
        String iDataPassword = "IDATA_PASSWORD_A";
        if (!url.equals(DbConst.TELE_HEALTH_URLS[0])) {
            account = "SERVICE_ACCOUNT_B";
            password = "SERVICE_PASSWORD_B";
            iDataAccount = "IDATA_ACCOUNT_B";
            iDataPassword = "IDATA_PASSWORD_B";
        }
        // The new username fills both the user field and the last field of the caregiver request.
        String username = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_USERNAME", "").toString();

        // The iData caregiver content is wrapped in a register envelope with CAREGIVER_FUNC; the
        // reply arrives in onAfterCaregiver.
        String content = new WebServiceIDataCaregiver(iDataAccount, iDataPassword, username, WebServiceConst.CAREGIVER_01, username).getContent();
        content = new WebServiceRegister(account, password, WebServiceConst.CAREGIVER_FUNC, content).getContent();
        mWebServiceFunc.caregiverFunc(content);
    }

    @Override
    public void onAfterCaregiver(String retcode, String retmsg, String caregiver, String cname) {
        if (!retcode.equals("00")) {
            // A non-numeric failure code throws NumberFormatException here.
            GuiUtils.showLoginConfirmDlg(activity, ((MainActivity) activity).getErrString(Integer.valueOf(retcode)));
            return;
        }

        // The photo is the Base64 image CreateNew stored, as RecordFragment decodes it.
        String photo = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_USER_PHOTO", "").toString();
        String username = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_USERNAME", "").toString();
        String password = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_PASSWORD", "").toString();
        String email = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_EMAIL", "").toString();
        // The birthday parts must have been stored as Integer, since SharePreferencesUtils returns
        // the stored type and a String would fail this cast.
        int year = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_BIRTHDAY_YEAR", PreferenceDefaultValue.BIRTHDAY_YEAR);
        int month = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_BIRTHDAY_MONTH", PreferenceDefaultValue.BIRTHDAY_MONTH);
        int day = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_BIRTHDAY_DAY", PreferenceDefaultValue.BIRTHDAY_DAY);
        // Gender "0", or no stored gender, means male; any other value means female.
        boolean isMale = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_GENDER_TYPE", "0").toString().equals("0");

        // SettingUpload continues with the login, using the caregiver and cname the server
        // returned.
        parent.afterCaregiver(photo, username, password, email, caregiver, cname, year, month, day, isMale);
    }

    @Override
    public void onAfterForgetPass(String retcode, String retmsg) {
    }

    @Override
    public void onErrorConnectionTimeout() {
        // A timeout is always reported, with no loading dialog to close.
        GuiUtils.showLoginConfirmDlg(activity, activity.getString(R.string.upload_message_connection_timeout));
    }

    /**
     * Parse and unknown errors show nothing.
     */
    @Override
    public void onErrorXmlParse() {
    }

    @Override
    public void onErrorUnknown() {
    }

    @Override
    public void onErrorResponseCode(int respCode) {
        // Response codes use the forget-password error table. An empty string means the code has
        // no message, and nothing is shown.
        String errString = ((MainActivity) activity).getForgetErrString(respCode);

        if (!TextUtils.isEmpty(errString)) {
            GuiUtils.showLoginConfirmDlg(activity, errString);
        }
    }
}
