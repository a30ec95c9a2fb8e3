// Stand-in for the health-data store SDK's entry point, written from this app's callers.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService {

    /** The stand-in store needs no set-up. */
    public void initialize(Context context) {
    }
}
