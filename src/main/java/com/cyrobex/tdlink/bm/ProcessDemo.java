package com.cyrobex.tdlink.bm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrobex.tdlink.bm.dao.MedicalRecordDao;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

/**
 * Builds demo data on a background thread only when no ear measurement record exists, then tells
 * MainActivity through a handler. It reports back whether or not data was created.
 */
public class ProcessDemo {
    public static final int MESSAGE_STATE_FINISH_CREATE = 1;
    public static final int MESSAGE_STATE_FINISH_IMPORT = 2;

    public static final String START_BY_ALARM_RECEIVER = "START_BY_ALARM_RECEIVER";

    /** 建立demo資訊執行緒, 只允許一次運作 */
    public static boolean sCreateDemoThreadStarted = false;

    /** 建立demo資料執行緒 */
    private CreateDemoThread mCreateDemoThread;
    /** MainActivity UI更新器 */
    private CreateDemoHandler mCreateDemoHandler;

    /** DB物件 */
    private SQLiteDatabase mDb;
    /** DB幫助類別 */
    private DbHelper mDbHelper;

    /** 設定存取類別 **/
    private SettingService mSettingService;

    /** medical_records工廠 */
    private MedicalRecordDao mMedicalRecordDao;

    private Context mContext;

    public ProcessDemo(Context context) {
        mContext = context;
        setInstance(context);
    }

    /**
     * Create instance
     */
    private void setInstance(Context context) {
        mContext = context;
        mDbHelper = DbHelper.getDbHelper(context);
        mDb = mDbHelper.openDb();

        // The stored value is turned into a string and parsed. Only "true", in any case, gives
        // demo mode; a missing key falls back to false.
        boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context,
                "DEMO_MODE", Boolean.valueOf(false)).toString());

        mSettingService = SettingService.newInstance(mDb, isDemoMode);
        mMedicalRecordDao = new MedicalRecordDao(mDb);
    }

    /**
     * Start create demo thread.
     */
    public void startProcessDemo() {
        // The static flag is shared by every instance and is set by the thread itself, not here.
        if(sCreateDemoThreadStarted == false) {
            mCreateDemoThread = new CreateDemoThread(mContext);
            // Handler() binds to the calling thread's Looper. Call this from a thread that has
            // one, such as the main thread, so afterCreateDemo runs there.
            mCreateDemoHandler = new CreateDemoHandler(mContext);
            mCreateDemoThread.start();
        }
    }

    /**
     * Stop create demo thread.
     */
    public void stopProcessDemo() {
        // Only a live thread is interrupted. An interrupt during its short sleep is caught and
        // ignored, and the remaining steps still run.
        if(sCreateDemoThreadStarted && mCreateDemoThread != null && mCreateDemoThread.isAlive()) {
            mCreateDemoThread.interrupt();
            mCreateDemoThread = null;
        }
    }

    /**
     * Create demo data.
     */
    private void createDemoData(Context context) {
        mSettingService.createDemoData(context);
    }

    /**
     * Clear demo data
     */
    public void clearDemoData(Context context) {
        // Re-read here so the clear uses the current mode, not the one seen in the constructor.
        boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context,
                "DEMO_MODE", Boolean.valueOf(false)).toString());

        mSettingService.clearDemoData(context, isDemoMode);
        mSettingService.clearSettingConfig(context);
    }

    /**
     * Check if demo data needs to be created (no ear record exists)
     */
    private boolean needCreateDemo() {
        // Demo data is needed only when the latest-record query for the ear type returns an empty
        // list.
        return mMedicalRecordDao.findLatestMedicalRecordByMeasureType(
                String.valueOf(PCLinkLibraryEnum.MeasurementType.Ear.getValue()), true).size() == 0;
    }

    /**
     * 建立demo資訊執行緒
     */
    private class CreateDemoThread extends Thread {

        private Context mContext;

        public  CreateDemoThread(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            // Looper.prepare may be called only once per thread. Its looper is quit once the demo
            // work is done, so Looper.loop at the end returns and the thread ends.
            Looper.prepare();

            if(sCreateDemoThreadStarted == false) {
                sCreateDemoThreadStarted = true;

                try {
                    //暫停1毫秒
                    Thread.sleep(1);
                } catch (Exception ex) {
                }

                //check if need create demo
                if(needCreateDemo()) {
                    //create demo data
                    createDemoData(mContext);
                }

                //更新main activity UI
                try {
                    // The message is delivered on the handler's thread, not this one.
                    mCreateDemoHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_CREATE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //設定執行緒為未啟動狀態
                sCreateDemoThreadStarted = false;
                // The flag is cleared before the loop, so a later start can begin a new thread.
                Looper.myLooper().quit();
                Looper.loop();
            }
        }
    }

    /**
     * MainActivity Handler
     */
    private static final class CreateDemoHandler extends Handler {

        private Context mContext;

        public CreateDemoHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the finish-create message acts. mContext must be a MainActivity, or the cast in
            // afterCreateDemo throws ClassCastException.
            if(msg != null && mContext != null && (msg.what == MESSAGE_STATE_FINISH_CREATE)) {
                afterCreateDemo();
            }
        }

        public void afterCreateDemo() {
            ((MainActivity)mContext).mDemoHandler.afterUpdatedDemoData();
        }

    }
}
