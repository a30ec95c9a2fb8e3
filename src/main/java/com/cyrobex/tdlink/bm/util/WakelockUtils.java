/*
 * Wraps one partial wake lock tagged with the package name plus ":sync". acquire and release go
 * straight to the platform lock, which is reference counted by default, so each acquire needs its
 * own release.
 */
package com.cyrobex.tdlink.bm.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock that keeps the CPU running while held.
 */
public class WakelockUtils {

    private PowerManager.WakeLock mWakeLock;

    public WakelockUtils(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":sync");
    }

    public void acquire() {
        mWakeLock.acquire();
    }

    public boolean isHeld() {
        return mWakeLock.isHeld();
    }

    public void release() {
        // Releasing a reference-counted lock more often than it was acquired throws; isHeld lets
        // callers check first.
        mWakeLock.release();
    }
}
