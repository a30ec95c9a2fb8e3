// Stand-in for the health-data store SDK's connection error, written from this app's callers.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

/** The stand-in store always connects, so it never hands one of these out. */
public class HealthConnectionErrorResult {

    /**
     * Always false here; library errors may be resolvable.
     */
    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return 0;
    }

    public void resolve(Activity activity) {
    }
}
