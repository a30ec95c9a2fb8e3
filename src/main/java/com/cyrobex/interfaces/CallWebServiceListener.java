/*
 * Callbacks for a web call's final result and its progress updates.
 */
package com.cyrobex.interfaces;

public interface CallWebServiceListener {
    void onPostExecute(String activity, String webResult, Object activityFunction);
    void onProgressUpdate(String activity, String webResult, Integer... progress);
}
