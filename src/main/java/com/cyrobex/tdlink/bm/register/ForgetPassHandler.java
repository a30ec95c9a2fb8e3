/*
 * Runs the forgot-password request. showDlg opens ForgetPass with this handler as its listener.
 * onForgetPass picks a key set by the saved service URL, wraps account and e-mail into a
 * FORGET_PASS_FUNC request and sends it with a loading dialog shown. Every reply or error callback
 * closes that loading dialog, and a success also closes ForgetPass before showing the server's
 * message.
 */
package com.cyrobex.tdlink.bm.register;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.cyrobex.interfaces.OnForgetPassListener;
import com.cyrobex.interfaces.WebServiceFuncListener;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.WebServiceConst;
import com.cyrobex.tdlink.bm.fragment.ForgetPass;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.webservice.WebServiceFunc;
import com.cyrobex.tdlink.bm.webservice.WebServiceRegister;
import com.cyrobex.tdlink.bm.webservice.WsForgetPass;

/**
 * Shows ForgetPass for SettingUpload and asks the server of TEMP_TELEHEALTH_URL to reset the
 * password of the given account and e-mail.
 */
public class ForgetPassHandler implements OnForgetPassListener, WebServiceFuncListener {
    private Activity activity;
    private FragmentManager fm;
    private WebServiceFunc mWebServiceFunc;
    private ForgetPass mForgetPass;

    /**
     * activity must be a MainActivity: the casts here and in every callback rely on it.
     */
    public ForgetPassHandler(Activity activity) {
        this.activity = activity;
        fm = ((MainActivity) activity).getSupportFragmentManager();
        // This handler is the request's listener, so the reply comes back to onAfterForgetPass or
        // the error callbacks.
        mWebServiceFunc = new WebServiceFunc(activity, this);
    }

    public void showDlg() {
        // A new dialog on each call; onBack dismisses only the latest one.
        mForgetPass = ForgetPass.newInstance(this);
        mForgetPass.show(fm, ForgetPass.TAG);
    }

    @Override
    public void onBack() {
        if (mForgetPass != null) {
            // Tolerates state loss, so closing also works after the activity has saved its state.
            mForgetPass.dismissAllowingStateLoss();
            mForgetPass = null;
        }
    }

    @Override
    public void onForgetPass(String username, String email) {
        String portalID;
        String portalPWD;
        String apiKey;
        String secretKey;
        // An empty value means no server was chosen. The request is then skipped, with no loading
        // dialog and no message.
        String teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_TELEHEALTH_URL", "").toString();

        if (!TextUtils.isEmpty(teleHealthUrl)) {
            // The first TELE_HEALTH_URLS entry selects the first key set; any other non-empty URL
            // selects the second.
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

            ((MainActivity) activity).showLoadingDlg();
            // The portal id and password go inside the request body; apiKey and secretKey go into
            // the outer envelope.
            String content = new WsForgetPass(portalID, portalPWD, username, email).getContent();
            content = new WebServiceRegister(apiKey, secretKey, WebServiceConst.FORGET_PASS_FUNC, content).getContent();
            mWebServiceFunc.forgetPassFunc(content);
        }
    }

    /**
     * Every reply and error path hides the loading dialog opened in onForgetPass.
     */
    @Override
    public void onAfterForgetPass(String retcode, String retmsg) {
        ((MainActivity) activity).hideLoadingDlg();

        // Example: retcode "00" closes ForgetPass and shows retmsg, while a numeric code such as
        // "12" shows getForgetErrString(12).
        if (!retcode.equals("00")) {
            // Failure replies must carry a numeric retcode, or NumberFormatException is thrown.
            GuiUtils.showLoginConfirmDlg(activity, ((MainActivity) activity).getForgetErrString(Integer.valueOf(retcode)));
        } else {
            // The server's message tells where the new password went.
            onBack();
            GuiUtils.showLoginConfirmDlg(activity, retmsg);
        }
    }

    @Override
    public void onAfterCaregiver(String retcode, String retmsg, String caregiver, String cname) {
    }

    @Override
    public void onAfterNewAccount(String retcode, String retmsg, String caregiver, String cname) {
    }

    @Override
    public void onErrorConnectionTimeout() {
        ((MainActivity) activity).hideLoadingDlg();
        GuiUtils.showLoginConfirmDlg(activity, activity.getString(R.string.upload_message_connection_timeout));
    }

    /**
     * Parse and unknown errors only end the loading state, with no message.
     */
    @Override
    public void onErrorXmlParse() {
        ((MainActivity) activity).hideLoadingDlg();
    }

    @Override
    public void onErrorUnknown() {
        ((MainActivity) activity).hideLoadingDlg();
    }

    @Override
    public void onErrorResponseCode(int respCode) {
        ((MainActivity) activity).hideLoadingDlg();
        // An empty string for the code shows nothing.
        String errString = ((MainActivity) activity).getForgetErrString(respCode);

        if (!TextUtils.isEmpty(errString)) {
            GuiUtils.showLoginConfirmDlg(activity, errString);
        }
    }
}
