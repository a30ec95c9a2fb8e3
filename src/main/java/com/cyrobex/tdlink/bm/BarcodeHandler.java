/*
 * Receives a barcode scan result, stores it as pending data, and hands it to the meter settings
 * dialog on the next resume. onActivityResult must run before onResume for anything to be shown. A
 * 12-character code is reformatted as colon-separated pairs; any other code is stored unchanged.
 * onResume consumes the pending value and clears it so it is shown once.
 */
package com.cyrobex.tdlink.bm;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.cyrobex.tdlink.bm.fragment.RecordFragment;
import com.cyrobex.tdlink.bm.fragment.SettingFragment;

public class BarcodeHandler
{
    private MainActivity        activity;
    private BarcodeHandler      mBarcodeHandler;
    /**
     * Pending scan text; it is set by onActivityResult and emptied by onResume after it is
     * delivered.
     */
    private String              mBarcodeData;
    
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN.iFORA_BM";

    public BarcodeHandler(MainActivity activity)
    {
        this.activity   = activity;
    }
    
    public boolean onActivityResult(int resultCode, Intent intent)
    {
        if (intent != null)
        {
            // Only results whose action matches SCAN_ACTION are handled here; any other intent
            // returns false so another handler can take it.
            if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(SCAN_ACTION)))
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // If the extra is missing, contents is null and the equals call below throws,
                    // so the catch stores null, which onResume treats as empty.
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    try
                    {
                        if ( (contents.equals("keycode_back"))  ||  (contents.length() != 12) )
                        {
                            mBarcodeData = contents;
                        }
                        else
                        {
                            // Format the 12-digit code as colon-separated pairs (MAC address style)
                            StringBuilder   sb = new StringBuilder();
                            
                            // Example: "001122AABBCC" gives "00:11:22:AA:BB:CC:", and the
                            // deleteCharAt on the next step removes the trailing colon.
                            for (int ii=0; ii<contents.length(); ii+=2)
                                sb.append(contents.substring(ii, ii+2)).append(":");
                            
                            contents = sb.deleteCharAt(sb.length()-1).toString();
                            
                            mBarcodeData = contents;
                        }
                    }
                    catch (Exception ex)
                    {
                        mBarcodeData = contents;
                    }
                }
                
                // Returns true even when the result is not OK, marking the intent as consumed with
                // no data stored.
                return true;
            }
        }
        
        return false;
    }

    public boolean onResume()
    {
        // Nothing is delivered for null or empty data, which includes the "" written below after a
        // delivery.
        if (!TextUtils.isEmpty(mBarcodeData))
        {
            RecordFragment recordFrag = activity.getRecordFrag();
            if (recordFrag != null)
            {
                SettingFragment settingDlg = recordFrag.getSettingDlg();
                if (settingDlg != null)
                    settingDlg.ShowSettingMeterDialog(mBarcodeData);
            }

            // The value is cleared even if the record fragment or settings dialog is missing, so
            // an undelivered scan is dropped.
            mBarcodeData = "";
            return true;
        }
        
        return false;
    }
}
