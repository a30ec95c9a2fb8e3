/*
 * Keeps the local list of the user's registered meters in step with the server for a SyncService,
 * and registers a pending meter when the server lacks it. queryMeter asks for the user's meters,
 * and onAfterQueryMeter rebuilds the local list from the reply. If the meter saved under
 * TEMP_METER is not in that list, addMeter sends a second request, and onAfterAddMeter stores that
 * meter locally. Requests carry the USERNAME, TELEHEALTH_URL, TEMP_METER and
 * TEMP_REGISTER_EXTENSION values read from SharedPreferences, and results are reported through
 * parent.afterQueryMeter.
 */
package com.cyrobex.tdlink.bm.register;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.cyrobex.interfaces.QueryMeterListener;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.SyncService;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.WebServiceConst;
import com.cyrobex.tdlink.bm.model.MeterProfile;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.MeterUtils;
import com.cyrobex.tdlink.bm.util.ProgUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.webservice.WebServiceFunc;
import com.cyrobex.tdlink.bm.webservice.WebServiceRegister;
import com.cyrobex.tdlink.bm.webservice.WsAddMeter;
import com.cyrobex.tdlink.bm.webservice.WsQueryMeter;

public class QueryMeterHandler implements QueryMeterListener {

    /**
     * Sync owner that receives afterQueryMeter(true/false) once a query or add round finishes.
     */
    private SyncService parent;
    private Activity activity;
    private MeterUtils meterUtils;
    private ProgUtils progUtil;
    private FragmentManager fm;
    /**
     * Sends requests and calls back into this listener; it is injected through setWsFunc or
     * created on the first processMeter call.
     */
    private WebServiceFunc mWebServiceFunc;

    /**
     * The parent's activity must be a MainActivity, because the fragment manager and the loading
     * dialog are reached through that cast. DEMO_MODE decides how the settings service used by
     * MeterUtils is opened.
     */
    public QueryMeterHandler(SyncService parent) {
        this.parent = parent;
        this.activity = parent.getActivity();
        boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_MODE", false).toString());
        SettingService settingService = SettingService.newInstance(
                DbHelper.getDbHelper(activity).openDb(), isDemoMode
        );
        fm = ((MainActivity) activity).getSupportFragmentManager();
        meterUtils = new MeterUtils(activity, settingService);
        progUtil = new ProgUtils(fm);
    }

    /**
     * A null argument is ignored, so an already injected or lazily created WebServiceFunc is kept.
     */
    public void setWsFunc(WebServiceFunc wsFunc) {
        if (wsFunc != null) {
            this.mWebServiceFunc = wsFunc;
        }
    }

    /**
     * A timeout closes the loading dialog, shows the timeout message and reports failure to the
     * parent.
     */
    @Override
    public void onErrorConnectionTimeout() {
        ((MainActivity) activity).hideLoadingDlg();
        GuiUtils.showLoginConfirmDlg(activity, activity.getString(R.string.upload_message_connection_timeout));

        if (parent instanceof SyncService) {
            parent.afterQueryMeter(false);
        }
    }

    /**
     * A retcode of "00" means success and any other value is a failure. retcode must be non-null,
     * since equals is called on it.
     */
    @Override
    public void onAfterQueryMeter(String retcode, String retmsg, String reData, String caseMeterData, String meter,
                                  String meterTypes, String meterExIds, String meterIds, String gatewayIds) {
        if (!retcode.equals("00")) {
            ((MainActivity) activity).hideLoadingDlg();
            GuiUtils.showLoginConfirmDlg(activity, String.format("%s\n%s", activity.getString(R.string.register_fail), retmsg));

            if (parent instanceof SyncService) {
                parent.afterQueryMeter(false);
            }
        } else {
            String user = SharePreferencesUtils.getValueFromSharedPreferences(activity, "USERNAME", "").toString();
            String tempMeter = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_METER", "").toString();
            boolean hasRegisterMeter = false;
            // Splitting an empty string still gives one element. An empty meterIds therefore
            // reaches the clear below, and the isEmpty check then stops that empty element from
            // being stored as a meter.
            String[] meterIdArray = meterIds.split(",");
            String[] meterExIdArray = meterExIds.split(",");

            if (meterIdArray.length > 0) {
                // The local list is cleared before it is rebuilt, so meters the server no longer
                // returns drop out. For example, meterIds "A1,B2" with meterExIds "7,8" leaves
                // exactly (A1,7) and (B2,8).
                meterUtils.clearRegisteredMeters(user);

                if (!TextUtils.isEmpty(meterIds)) {
                    for (int i = 0; i < meterIdArray.length; i++) {
                        // Ids and extension ids are paired by position, so meterExIds needs at least
                        // as many entries as meterIds.
                        meterUtils.addRegisteredMeters(user, meterIdArray[i], meterExIdArray[i]);

                        // Every id is stored again, the pending meter's among them.
                        if (tempMeter.length() > 0 && meterIdArray[i].equals(tempMeter)) {
                            hasRegisterMeter = true;
                        }
                    }
                }
            }

            //is temp meter registered
            if (hasRegisterMeter || tempMeter.length() <= 0) {
                ((MainActivity) activity).hideLoadingDlg();
                // This is reached when no meter is pending or when the pending one was already
                // returned. The round ends here with success and makes no add request.
                meterUtils.saveMeterInfo(false);
                parent.afterQueryMeter(true);
            } else {
                // Chains a second request whose reply arrives at onAfterAddMeter. addMeter shows
                // the loading dialog again, so the dialog stays up across both calls.
                addMeter();
            }
        }
    }

    /**
     * This handles the reply to the add request sent by processMeter(true).
     */
    @Override
    public void onAfterAddMeter(String retcode, String retmsg, String caregiver, String cname) {
        if (!retcode.equals("00")) {
            // A non-"00" retcode must be numeric here. Code 35 fails without a message dialog, but
            // it still hides the loading dialog and reports failure.
            if (Integer.valueOf(retcode) != 35) {
                GuiUtils.showLoginConfirmDlg(activity, String.format("%s\n%s", activity.getString(R.string.register_meter_fail), retmsg));
            }
            ((MainActivity) activity).hideLoadingDlg();

            if (parent instanceof SyncService) {
                parent.afterQueryMeter(false);
            }
        } else {
            // PASSWORD is read here but is not used in this method.
            String user = SharePreferencesUtils.getValueFromSharedPreferences(activity, "USERNAME", "").toString();
            String pass = SharePreferencesUtils.getValueFromSharedPreferences(activity, "PASSWORD", "").toString();
            String tempMeter = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_METER", "").toString();
            String tempExtension = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_REGISTER_EXTENSION", "").toString();

            // The pending meter is stored with the saved TEMP_REGISTER_EXTENSION value in the slot
            // that onAfterQueryMeter fills with a meter extension id.
            meterUtils.addRegisteredMeters(user, tempMeter, tempExtension);

            ((MainActivity) activity).hideLoadingDlg();
            // Success is reported only after the pending meter has been added to the local list.
            parent.afterQueryMeter(true);
        }
    }

    @Override
    public void onErrorXmlParse() {
        // XML parse errors are handled the same way as unknown errors: the dialog is hidden and
        // failure is reported.
        onErrorUnknown();
    }

    @Override
    public void onErrorUnknown() {
        ((MainActivity) activity).hideLoadingDlg();

        if (parent instanceof SyncService) {
            parent.afterQueryMeter(false);
        }
    }

    @Override
    public void onErrorResponseCode(int respCode) {
        // onErrorUnknown runs first, so the parent already has its failure result before any
        // message is chosen.
        onErrorUnknown();
        String errString = "";
        String[] forgetErrStrings = activity.getResources().getStringArray(R.array.forget_err);
        // Codes 4001 to 4012 index forget_err from 0 to 11, so 4005 shows entry 4. Any other code
        // shows no message.
        if (respCode >= 4001 && respCode <= 4012) {
            errString = forgetErrStrings[respCode - 4001];
        }

        if (!TextUtils.isEmpty(errString)) {
            GuiUtils.showLoginConfirmDlg(activity, errString);
        }
    }

    /**
     * Returns true only when a request was actually sent.
     */
    public boolean queryMeter() {
        return processMeter(false);
    }

    public boolean addMeter() {
        return processMeter(true);
    }

    /**
     * Shows the loading dialog, then builds and sends either the query request or the add request.
     * It returns false and sends nothing when TELEHEALTH_URL is empty or, for an add, when
     * TEMP_METER is empty.
     */
    private boolean processMeter(boolean isAdd) {
        ((MainActivity) activity).showLoadingDlg();

        String content = "";
        String action = "";
        String portalID = "";
        String portalPWD = "";
        String apiKey = "";
        String secretKey = "";

        if (mWebServiceFunc == null) {
            mWebServiceFunc = new WebServiceFunc(activity, this);
        }

        String teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TELEHEALTH_URL", "").toString();

        if (!TextUtils.isEmpty(teleHealthUrl)) {
            // Only an exact match with the first TELE_HEALTH_URLS entry selects the first
            // credential set. Any other non-empty URL selects the second set.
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

            String user = SharePreferencesUtils.getValueFromSharedPreferences(activity, "USERNAME", "").toString();

            if (!isAdd) {
                action = WebServiceConst.QUERY_METER_FUNC; //query meter
                content = new WsQueryMeter(portalID, portalPWD, user).getContent();
            } else {
                action = WebServiceConst.ADD_METER_FUNC; //Add meter
                String tempMeter = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_METER", "").toString();
                String tempExtension = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TEMP_REGISTER_EXTENSION", "").toString();
                int registerExtension = 0;

                // An empty extension gives 0. A non-empty extension must be a decimal integer, or
                // Integer.valueOf throws.
                if (tempExtension.length() > 0) {
                    registerExtension = Integer.valueOf(tempExtension);
                }

                MeterProfile meter = null;

                if (tempMeter.length() > 0) {
                    meter = new MeterProfile();
                    meter.setDeviceId(tempMeter);
                    // The device type is the first four characters of the meter id, so "ABCD1234"
                    // gives "ABCD". The id needs at least four characters, or substring throws.
                    meter.setDeviceType(tempMeter.substring(0, 4));
                }

                if (meter != null) {
                    content = new WsAddMeter(portalID, portalPWD, user, meter, registerExtension).getContent();
                }
            }

            // content stays empty only on the add path with no pending meter, and in that case
            // nothing is sent.
            if (content.length() > 0) {
                // The inner query or add payload is wrapped together with the API key, the secret
                // key and the action name. The wrapped result is what goes to the web service.
                content = new WebServiceRegister(apiKey, secretKey, action, content).getContent();

                if (!isAdd) {
                    mWebServiceFunc.queryMeterFunc(content);
                } else {
                    mWebServiceFunc.addMeterFunc(content);
                }

                return true;
            }
        }

        return false;
    }
}
