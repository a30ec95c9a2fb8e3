/*
 * Downloads the logged-in user's measurement records from the server and passes them to
 * SettingUpload.afterQueryRecord to be stored. The parent is either a SettingUpload fragment or a
 * SyncService and is used only to find the MainActivity. queryRecord wraps a WsQueryRecord payload
 * for USERNAME in WebServiceRegister and sends it. On a "00" reply the handler opens the database
 * and hands over import and analysis services together with the record lists.
 */
package com.cyrobex.tdlink.bm.register;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.cyrobex.interfaces.QueryRecordListener;
import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.SyncService;
import com.cyrobex.tdlink.bm.constant.DbConst;
import com.cyrobex.tdlink.bm.constant.WebServiceConst;
import com.cyrobex.tdlink.bm.fragment.SettingUpload;
import com.cyrobex.tdlink.bm.service.AnalysisService;
import com.cyrobex.tdlink.bm.service.ImportService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.ProgUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.webservice.WebServiceFunc;
import com.cyrobex.tdlink.bm.webservice.WebServiceRegister;
import com.cyrobex.tdlink.bm.webservice.WsQueryRecord;

public class QueryRecordHandler implements QueryRecordListener {
    /**
     * Typed as Object because two kinds of owner share this handler. Anything that is not a
     * SettingUpload is cast to SyncService.
     */
    private Object parent;
    private MainActivity activity;
    private ProgUtils progUtil;
    private FragmentManager fm;
    private WebServiceFunc mWebServiceFunc;

    public QueryRecordHandler(Object parent) {
        this.parent = parent;

        if (parent instanceof SettingUpload) {
            this.activity = (MainActivity) ((SettingUpload) parent).getActivity();
        } else {
            this.activity = ((SyncService) parent).getActivity();
        }

        fm = activity.getSupportFragmentManager();
        progUtil = new ProgUtils(fm);
    }

    /**
     * A null argument leaves the current WebServiceFunc in place. Otherwise one is created in
     * queryRecord.
     */
    public void setWsFunc(WebServiceFunc wsFunc) {
        if (wsFunc != null) {
            this.mWebServiceFunc = wsFunc;
        }
    }

    @Override
    public void onErrorConnectionTimeout() {
        // The dialog is hidden through ProgUtils on the activity's fragment manager, not through
        // MainActivity.
        progUtil.hideLoadingDlg();
        GuiUtils.showLoginConfirmDlg(activity, activity.getString(R.string.upload_message_connection_timeout));
    }

    @Override
    public void onAfterQueryRecord(String retcode, String retmsg, String reData, String caseMeasureData, String measureData,
                                   String measureDataIds, String measureDateTimes, String measureTypes, String measureSlots,
                                   String measureValues1, String measureValues2, String measureValues3, String measureNotes) {
        if (!retcode.equals("00")) {
            progUtil.hideLoadingDlg();
            GuiUtils.showLoginConfirmDlg(activity, String.format("%s\n%s", activity.getString(R.string.download_fail), retmsg));
        } else {
            progUtil.hideLoadingDlg();

            // DEMO_MODE is passed to both services, so imports and analysis work on the same mode.
            boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(activity, "DEMO_MODE", false).toString());
            DbHelper dbHelper = DbHelper.getDbHelper(activity);
            SQLiteDatabase db = dbHelper.openDb();

            ImportService service = new ImportService(db, isDemoMode, activity);
            AnalysisService analysisService = new AnalysisService(db, isDemoMode);

            // Only the ids, date-times, types, slots and first value list are passed on. The
            // second and third value lists and the notes are not used here.
            SettingUpload.afterQueryRecord(activity, service, analysisService, measureDataIds, measureDateTimes, measureTypes, measureSlots, measureValues1);
        }
    }

    /**
     * XML parse errors and unknown errors cause no dialog change or message in this handler.
     */
    @Override
    public void onErrorXmlParse() {
    }

    @Override
    public void onErrorUnknown() {
    }

    @Override
    public void onErrorResponseCode(int respCode) {
        String errString = "";
        String[] forgetErrStrings = activity.getResources().getStringArray(R.array.forget_err);
        // Codes 4001 to 4012 select forget_err entries 0 to 11. Unlike the other handlers, this
        // method does not hide the loading dialog.
        if (respCode >= 4001 && respCode <= 4012) {
            errString = forgetErrStrings[respCode - 4001];
        }

        if (!TextUtils.isEmpty(errString)) {
            GuiUtils.showLoginConfirmDlg(activity, errString);
        }
    }

    /**
     * This method shows no loading dialog itself, although the reply handlers hide one.
     */
    public void queryRecord() {
        String content = "";
        String action = WebServiceConst.QUERY_RECORD_FUNC;
        String portalID = "";
        String portalPWD = "";
        String apiKey = "";
        String secretKey = "";

        if (mWebServiceFunc == null) {
            mWebServiceFunc = new WebServiceFunc(activity, this);
        }

        String teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(activity, "TELEHEALTH_URL", "").toString();

        // With an empty TELEHEALTH_URL nothing is sent and no callback follows. Only an exact
        // match with the first TELE_HEALTH_URLS entry selects the first credential set.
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

            String user = SharePreferencesUtils.getValueFromSharedPreferences(activity, "USERNAME", "").toString();

            content = new WsQueryRecord(portalID, portalPWD, user).getContent();
            content = new WebServiceRegister(apiKey, secretKey, action, content).getContent();
            mWebServiceFunc.queryRecordFunc(content);
        }
    }
}
