// Stand-in for the health-data store SDK's device manager, written from this app's callers.
package com.samsung.android.sdk.healthdata;

import java.util.UUID;

public class HealthDeviceManager {

    private static final HealthDevice LOCAL_DEVICE = new HealthDevice(UUID.randomUUID().toString());

    public HealthDeviceManager(HealthDataStore store) {
    }

    /** This phone, with one uuid for the life of the process. */
    public HealthDevice getLocalDevice() {
        return LOCAL_DEVICE;
    }
}
