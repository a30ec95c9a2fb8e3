// Stand-in for the health-data store SDK's permission manager, written from this app's callers.
// Every permission asked for is granted.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {

    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        private final String mDataType;
        private final PermissionType mPermissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            mDataType = dataType;
            mPermissionType = permissionType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && Objects.equals(mDataType, ((PermissionKey) o).mDataType)
                    && mPermissionType == ((PermissionKey) o).mPermissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mDataType, mPermissionType);
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> mResultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            mResultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return mResultMap;
        }
    }

    /** The permissions granted so far in this process. */
    private static final Set<PermissionKey> sGranted = new HashSet<>();

    public HealthPermissionManager(HealthDataStore store) {
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> result = new HashMap<>();
        synchronized (sGranted) {
            for (PermissionKey key : keys) {
                result.put(key, sGranted.contains(key));
            }
        }
        return result;
    }

    /**
     * The activity is ignored and the user is never asked. The library instead shows its
     * permission screen on that activity, returns the user's choices and keeps them beyond this
     * process.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        synchronized (sGranted) {
            sGranted.addAll(keys);
        }
        return new HealthResultHolder<>(new PermissionResult(isPermissionAcquired(keys)));
    }
}
