// Stand-in for the health-data store SDK's pending result, written from this app's callers.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import android.os.Looper;

/** The stand-in store answers at once, so the result is ready when the holder is made. */
public class HealthResultHolder<T> {

    public interface ResultListener<T> {
        void onResult(T result);
    }

    public static class BaseResult {
        public static final int STATUS_SUCCESSFUL = 1;

        private final int mStatus;
        private final int mCount;

        BaseResult(int status, int count) {
            mStatus = status;
            mCount = count;
        }

        public int getStatus() {
            return mStatus;
        }

        public int getCount() {
            return mCount;
        }
    }

    private final T mResult;

    HealthResultHolder(T result) {
        mResult = result;
    }

    /** The listener gets the result on the main looper. */
    public void setResultListener(ResultListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(mResult));
    }

    public T await() {
        return mResult;
    }
}
