/*
 * Checks the account status of a user for the SettingUpload fragment before that fragment logs the
 * user in. queryPatient takes credentials from USERNAME/PASSWORD when the parent is already logged
 * in, or else from the TEMP_USERNAME/TEMP_PASSWORD values just entered, and sends a WsQueryPatient
 * request. When the reply shows an active account, onAfterQueryPatient calls parent.login.
 * Otherwise it shows an error, and then either clears the temporary credentials or logs the parent
 * out. The loginByInit flag is passed to queryPatient and is carried over to the reply.
 */
package com.cyrobex.tdlink.bm.register;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.cyrobex.interfaces.CustomAlertOnClickListener;
import com.cyrobex.interfaces.QueryPatientListener;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.WebServiceConst;
import com.cyrobex.tdlink.bm.fragment.SettingUpload;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.ProgUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.webservice.WebServiceFunc;
import com.cyrobex.tdlink.bm.webservice.WebServiceRegister;
import com.cyrobex.tdlink.bm.webservice.WsQueryPatient;

public class QueryPatientHandler implements QueryPatientListener {
    private SettingUpload parent;
    private Activity activity;
    private ProgUtils progUtil;
    private FragmentManager fm;
    private WebServiceFunc mWebServiceFunc;
    /**
     * Set by queryPatient and passed back to parent.login when the reply shows an active account.
     */
    private boolean loginByInit;

    /**
     * Unlike the other handlers, this one creates its WebServiceFunc at once, with itself as the
     * listener.
     */
    public QueryPatientHandler(SettingUpload parent) {
        this.parent = parent;
        this.activity = parent.getActivity();
        fm = ((MainActivity) activity).getSupportFragmentManager();
        progUtil = new ProgUtils(fm);
        mWebServiceFunc = new WebServiceFunc(activity, this);
    }

    @Override
    public void onErrorConnectionTimeout() {
        ((MainActivity) activity).hideLoadingDlg();
        GuiUtils.showLoginConfirmDlg(activity, activity.getString(R.string.upload_message_connection_timeout));
    }

    @Override
    public void onAfterQueryPatient(String retcode, String retmsg, String reData, String groupName,
                                    String acctType, String acctAuthName, String accStatus) {
        ((MainActivity) activity).hideLoadingDlg();

        if (!retcode.equals("00")) {
            // The failing retcode must be numeric, since it is turned into an int to look up the
            // activity's error text.
            String errStr = ((MainActivity) activity).getErrString(Integer.valueOf(retcode));
            ((MainActivity) activity).hideLoadingDlg();

            // A user who is not yet logged in only loses the temporary credentials. A logged-in
            // user is logged out instead.
            if (!parent.getIsLogin()) {
                SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_USERNAME", "");
                SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_PASSWORD", "");
                GuiUtils.showLoginConfirmDlg(activity, errStr);
            } else {
                parent.logout();
            }
        } else {
            // accStatus must be numeric. Status 1 logs the user in, status 0 shows the suspended
            // message and status 2 shows the locked message.
            int status = Integer.valueOf(accStatus);
            int errID = 0;

            switch (status) {
                case 0: {
                    errID = R.string.setting_account_suspend;
                    break;
                }
                case 1: {
                    parent.login(loginByInit);
                    // Returning here skips the reset at the end, so loginByInit keeps its value
                    // until the next queryPatient call overwrites it.
                    return;
                }
                case 2: {
                    errID = R.string.setting_account_lock;
                    break;
                }
            }

            // The temporary credentials are cleared, or the user is logged out, only when the user
            // taps the dialog, not when it is shown.
            GuiUtils.showLoginConfirmDlg(activity, activity.getString(errID), new CustomAlertOnClickListener() {
                @Override
                public void onClick(Dialog dialog, View view) {
                    dialog.dismiss();

                    if (!parent.getIsLogin()) {
                        SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_USERNAME", "");
                        SharePreferencesUtils.setValueToSharedPreferences(activity, "TEMP_PASSWORD", "");
                    } else {
                        parent.logout();
                    }
                }
            });
        }

        // loginByInit is reset after every non-active or failed reply, so a later call without a
        // fresh queryPatient does not reuse it.
        if (loginByInit) {
            loginByInit = false;
        }
    }

    @Override
    public void onErrorXmlParse() {
        onErrorUnknown();
    }

    @Override
    public void onErrorUnknown() {
        ((MainActivity) activity).hideLoadingDlg();
        // Unlike the other errors, unknown and XML parse errors always show the generic web
        // service message.
        GuiUtils.showLoginConfirmDlg(activity, activity.getString(R.string.callwebservice_unknow));
    }

    @Override
    public void onErrorResponseCode(int respCode) {
        ((MainActivity) activity).hideLoadingDlg();
        String errString = "";
        String[] forgetErrStrings = activity.getResources().getStringArray(R.array.forget_err);
        // Codes 4001 to 4012 map to forget_err entries 0 to 11. Other codes only hide the loading
        // dialog.
        if (respCode >= 4001 && respCode <= 4012) {
            errString = forgetErrStrings[respCode - 4001];
        }

        if (!TextUtils.isEmpty(errString)) {
            GuiUtils.showLoginConfirmDlg(activity, errString);
        }
    }

    /**
     * The loading dialog is shown before the URL check, and nothing is sent when the chosen URL is
     * empty.
     */
    public void queryPatient(boolean loginByInit) {
        this.loginByInit = loginByInit;
        String content = "";
        String action = WebServiceConst.QUERY_PATIENT_FUNC;
        String portalID = "";
        String portalPWD = "";
        String apiKey = "";
        String secretKey = "";

        ((MainActivity) activity).showLoadingDlg();

        String teleHealthUrl;

        // The login state decides both the URL key and the credential keys, so a first login uses
        // only the TEMP_* values.
        if (parent.getIsLogin()) {
            teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TELEHEALTH_URL", "").toString();
        } else {
            teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_TELEHEALTH_URL", "").toString();
        }

        if (!TextUtils.isEmpty(teleHealthUrl)) {
            if (teleHealthUrl.equals(DbConst.TELE_HEALTH_URLS[0])) {
                portalID = "<PORTAL_ID_1>";
                portalPWD = "<PORTAL_PASSWORD_1>";
                apiKey = "<API_KEY_1>";
                secretKey = "<SECRET_KEY_1>";
            } else {
                portalID = "<PORTAL_ID_2>";
                portalPWD = "<PORTAL_PASSWORD_2>";
                apiKey = "<API_KEY_2>";
                secretKey = "<SECRET_KEY_2>";
            }

            String usernameStr = "";
            String passwordStr = "";
            if (parent.getIsLogin()) {
                usernameStr = SharePreferencesUtils.getValueFromSharedPreferences(activity, "USERNAME", "").toString();
                passwordStr = SharePreferencesUtils.getValueFromSharedPreferences(activity, "PASSWORD", "").toString();
            } else {
                usernameStr = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_USERNAME", "").toString();
                passwordStr = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_PASSWORD", "").toString();
            }

            content = new WsQueryPatient(portalID, portalPWD, usernameStr, passwordStr).getContent();
            content = new WebServiceRegister(apiKey, secretKey, action, content).getContent();
            mWebServiceFunc.queryPatientFunc(content);
        }
    }
}
