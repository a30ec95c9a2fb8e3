// Stand-in for the health-data store SDK's connection to the store, written from this app's callers.
// The store is a host service, so its data is shared by every client in the process.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    /** The data inserted so far, by data type. */
    static final Map<String, List<HealthData>> sData = new HashMap<>();

    private final ConnectionListener mListener;

    public HealthDataStore(Context context, ConnectionListener listener) {
        mListener = listener;
    }

    /** Connecting always succeeds; onConnected is posted to the main looper. */
    public void connectService() {
        new Handler(Looper.getMainLooper()).post(mListener::onConnected);
    }

    /** Nothing to release; onDisconnected is only for a link the store drops itself. */
    public void disconnectService() {
    }
}
