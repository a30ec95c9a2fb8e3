package com.cyrobex.tdlink.bm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

    /**
     * If internet is ON, return true, else return false
     *
     * @param ctx context
     * @return whether a network connection is available
     */
    public static boolean isOnLine(Context ctx) {
        boolean result = false;
        try {
            ConnectivityManager ns = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = ns.getActiveNetworkInfo();
            // Any exception also leaves false. A network still connecting counts as online, so
            // traffic may not flow yet.
            result = ns != null && netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception ex) {
            // ignore
        }

        return result;
    }
}
