/*
 * Checks whether the GPS location provider is enabled. It also shows a confirmation dialog about
 * GPS through GuiUtils, passing false as the cancelable flag and handing the caller's listener
 * through.
 */
package com.cyrobex.tdlink.bm.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.cyrobex.interfaces.CustomAlertOnClickListener;
import com.cyrobex.tdlink.bm.R;

public class GpsUtils
{			
	public static boolean isGPSOn(Activity activity)
	{	           				
		// isProviderEnabled reports the user's GPS provider setting, not whether a position fix is
		// available.
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean bGPS_ON = true;
	   		
		//偵測 GPS 衛星訊號是否開啟中
		if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
		{      	       		
			bGPS_ON = true;
		}
		else
		{
			bGPS_ON = false;	        	    	       		
		}
					            			 
	    return bGPS_ON;
	}
	
	public static void  showConfirmGPSDialog(Activity activity, CustomAlertOnClickListener onclickListener)
	{	
		GuiUtils.showAlertDialog( 
				activity, 
				false, //boolean cancelable 	
				activity.getResources().getString(R.string.confirm), //String title
				activity.getResources().getString(R.string.gps_question), //String msg
				onclickListener);
		
	}
}
