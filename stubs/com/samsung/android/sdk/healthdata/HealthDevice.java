// Stand-in for the health-data store SDK's device description, written from this app's callers.
package com.samsung.android.sdk.healthdata;

public class HealthDevice {

    private final String mUuid;

    HealthDevice(String uuid) {
        mUuid = uuid;
    }

    public String getUuid() {
        return mUuid;
    }
}
