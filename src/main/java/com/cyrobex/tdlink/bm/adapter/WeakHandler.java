/*
 * A Handler that passes each message to a callback it holds only through a weak reference, so
 * pending messages do not keep that callback reachable. Once the callback has been collected,
 * messages are dropped. The second constructor binds the handler to a given Looper.
 */
package com.cyrobex.tdlink.bm.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

	public interface IWeakHandler {
		void handleMessage(Message msg);
	}

	private WeakReference<IWeakHandler> mCallback;

	public WeakHandler(IWeakHandler callback) {
		this.mCallback = new WeakReference<>(callback);
	}

	public WeakHandler(Looper looper, IWeakHandler callback) {
		super(looper);
		this.mCallback = new WeakReference<>(callback);
	}

	@Override
	public void handleMessage(Message msg) {
		if (null != mCallback) {
			IWeakHandler callback = mCallback.get();
			if (null != callback)
				callback.handleMessage(msg);
		}
	}
}
