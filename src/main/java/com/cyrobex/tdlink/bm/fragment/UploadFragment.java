/*
 * Shows a full-screen dialog, which the user cannot cancel, reporting the progress of a record
 * upload run by UploadRecordService. onStart registers a receiver for the service's broadcast
 * actions. If the service's static last state is 0 or FINISH_UPLOAD it binds to the service, and
 * the connection callback starts the upload and tells the host. Any other state shows the last
 * message in an alert. Each broadcast decides whether the progress bar and the description are
 * visible, updates the text, and for failure actions opens a child alert whose OK calls the host's
 * onUploadFinished. The static flags sBound, sAutoUpload, sLastState and sLastMessage on
 * UploadRecordService are shared state read and written here. The host activity must implement
 * OnUploadListener.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.OnUploadListener;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.UploadActivity;
import com.cyrobex.tdlink.bm.UploadRecordService;
import com.cyrobex.tdlink.bm.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {
	/**
	 * These are the action names the receiver listens for; registerUploadReceiver adds all eleven,
	 * and onReceive compares against the same strings written out in full.
	 */
	public static final String INTENT_UPLOADING = "com.cyrobex.tdlink.bm.UPLOADING";
	public static final String INTENT_ONE_RECORD_UPLOAD_DONE = "com.cyrobex.tdlink.bm.ONE_RECORD_UPLOAD_DONE";
	public static final String INTENT_UPLOAD_DONE = "com.cyrobex.tdlink.bm.UPLOAD_DONE";
	public static final String INTENT_UPLOAD_FAIL = "com.cyrobex.tdlink.bm.UPLOAD_FAIL";
	public static final String INTENT_NO_RECORD_TO_UPLOAD = "com.cyrobex.tdlink.bm.NO_RECORD_TO_UPLOAD";
	public static final String INTENT_NO_INTERNET = "com.cyrobex.tdlink.bm.NO_INTERNET";
	public static final String INTENT_UPLOAD_PARAMS_ERROR = "com.cyrobex.tdlink.bm.UPLOAD_PARAMS_ERROR";
	public static final String INTENT_UPLOAD_EXCEPTION = "com.cyrobex.tdlink.bm.UPLOAD_EXCEPTION";
	public static final String INTENT_KEEP_SCREEN_ON = "com.cyrobex.tdlink.bm.KEEP_SCREEN_ON";
	public static final String INTENT_FINISH_UPLOAD = "com.cyrobex.tdlink.bm.FINISH_UPLOAD";
	public static final String INTENT_CONNECT_FAIL = "com.cyrobex.tdlink.bm.CONNECT_FAIL";

	private static final String TAG = "UploadRecordDialogFragment";

	/**
	 * The root view takes key focus in setViews, so its key listener sees the key presses.
	 */
	private RelativeLayout mRootView;
	private ProgressBar mUploadProgress;
	private TextView mProcessDescription;

	/**
	 * This is the host activity, set in onAttach; it is told when the upload starts and finishes
	 * and when an alert is shown.
	 */
	private OnUploadListener mCallBack;
	private UploadRecordService mUploadRecordService;

	private BroadcastReceiver mUploadReceiver;
	// swallow every key except HOME and POWER while uploading
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returning true consumes the key, BACK included. Together with setCancelable(false),
			// this keeps the screen up until the service reports an outcome.
			if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
				return false;
			}
			return true;
		}
	};

	private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
			// Keeps the service reference; bindService and unbindService use it to tell whether
			// this instance holds the binding.
			mUploadRecordService = binder.getService();
			UploadRecordService.sBound = true;
			UploadRecordService.sAutoUpload = false;

			if (UploadRecordService.sBound) {
				mUploadRecordService.setUploadRecordServiceConnection(this);
				// The upload starts only once the service is connected, after onStart has already
				// registered the receiver, so its first broadcasts can be received.
				mUploadRecordService.startUpload();
				mCallBack.onUploadStarted();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Resets the shared flags, including UploadActivity.sStartUpload, and stops listening
			// for broadcasts.
			UploadRecordService.sBound = false;
			UploadActivity.sStartUpload = false;
			UploadRecordService.sAutoUpload = false;
			unregisterUploadReceiver();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallBack = (OnUploadListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the required interface, so a host that does not
			// implement it fails as soon as it attaches.
			throw new ClassCastException(activity.toString() + " must implement " + OnUploadListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and touches outside cannot close the dialog.
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.import_record, container, false);

		findViews(view);
		setViews();
		setListeners();
		// Determinate mode, with the same drawable for both modes and a minimum height of 20.
		mUploadProgress.setIndeterminate(false);
		mUploadProgress.setProgressDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.progress, null));
		mUploadProgress.setIndeterminateDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.progress, null));
		mUploadProgress.setMinimumHeight(20);
		return view;
	}
	


	@Override
	public void onStart() {
		super.onStart();
		
		// The receiver is registered on every start, and onStop unregisters it, so broadcasts are
		// handled only while started.
		registerUploadReceiver();

		// Only a last state of 0 (none yet) or FINISH_UPLOAD binds. Any other state unbinds and
		// shows sLastMessage in the alert.
		if (UploadRecordService.sLastState == 0 || UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
			bindService();
		} else {
			unbindService();
			showAlertDialog(UploadRecordService.sLastMessage);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A screen closed while its binding stands (e.g. replaced by one opened from the
		// notification) drops its own binding; the newer screen keeps the upload bound.
		if (UploadRecordService.sBound && mUploadRecordService != null) {
			// Unlike unbindService, this leaves the shared flags and the service reference as they
			// are.
			getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An open alert is closed on stop; the next onStart shows it again from sLastState and
		// sLastMessage when the state calls for it.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		
		unregisterUploadReceiver();
	}

	private void bindService() {
		// An instance without the service binds, even when another instance (an upload screen
		// opened again from the notification) is still bound. Binding through the application
		// context is not tied to this activity.
		if (mUploadRecordService == null) {
			Intent intent = new Intent(getActivity(), UploadRecordService.class);
			// BIND_AUTO_CREATE creates the service if it is not running yet.
			getActivity().getApplicationContext().bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void findViews(View view) {
		mUploadProgress = (ProgressBar) view.findViewById(R.id.pb_import);
		mProcessDescription = (TextView) view.findViewById(R.id.tv_process_description);
		mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
	}

	private void registerUploadReceiver() {
		mUploadReceiver = new UploadReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_UPLOADING);
		intentFilter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
		intentFilter.addAction(INTENT_UPLOAD_DONE);
		intentFilter.addAction(INTENT_UPLOAD_FAIL);
		intentFilter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
		intentFilter.addAction(INTENT_NO_INTERNET);
		intentFilter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
		intentFilter.addAction(INTENT_UPLOAD_EXCEPTION);
		intentFilter.addAction(INTENT_KEEP_SCREEN_ON);
		intentFilter.addAction(INTENT_FINISH_UPLOAD);
		intentFilter.addAction(INTENT_CONNECT_FAIL);

		// Only the app's own service sends these actions; from Android 13 other apps cannot reach
		// the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mUploadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mUploadReceiver, intentFilter);
		}
	}

	private void setListeners() {
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}

	private void setViews() {
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		mUploadProgress.setVisibility(View.VISIBLE);
		mProcessDescription.setVisibility(View.VISIBLE);
		// The description starts with the service's last message, so a reopened screen shows the
		// latest reported step.
		mProcessDescription.setText(UploadRecordService.sLastMessage);
	}

	public class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The message is read before the visibility check and becomes the description text for
			// every action that passes the check.
			String sMessage = intent.getExtras().getString("UPLOAD_MESSAGE");
			boolean bProgress = false;
			boolean bDescription = false;
			boolean bDialog = false;

			// Broadcasts that arrive while the dialog is not visible are dropped without changing
			// any view.
			if (!isVisible()) {
				return;
			}

			// Example: UPLOAD_FAIL hides the progress bar, keeps the description and opens the
			// alert, while FINISH_UPLOAD hides both and unbinds, and the unbind reports completion
			// to the host.
			if (action.equals("com.cyrobex.tdlink.bm.UPLOADING") || action.equals("com.cyrobex.tdlink.bm.ONE_RECORD_UPLOAD_DONE")) {
				bProgress = true;
				bDescription = true;
				bDialog = false;
			} else if (action.equals("com.cyrobex.tdlink.bm.UPLOAD_DONE")) {
				bProgress = false;
				bDescription = true;
				bDialog = false;
			} else if (action.equals("com.cyrobex.tdlink.bm.UPLOAD_FAIL")) {
				bProgress = false;
				bDescription = true;
				bDialog = true;
			} else if (action.equals("com.cyrobex.tdlink.bm.NO_RECORD_TO_UPLOAD")) {
				bProgress = false;
				bDescription = false;
				bDialog = false;
			} else if (action.equals("com.cyrobex.tdlink.bm.UPLOAD_PARAMS_ERROR") 
					|| action.equals("com.cyrobex.tdlink.bm.UPLOAD_EXCEPTION")
					|| action.equals("com.cyrobex.tdlink.bm.NO_INTERNET")){
				bProgress = false;
				bDescription = false;
				bDialog = true;
			} else if (action.equals("com.cyrobex.tdlink.bm.KEEP_SCREEN_ON")) {
				bProgress = false;
				bDescription = false;
				bDialog = false;
			} else if (action.equals("com.cyrobex.tdlink.bm.FINISH_UPLOAD")) {
				bProgress = false;
				bDescription = false;
				bDialog = false;
				unbindService();
			} else if (action.equals("com.cyrobex.tdlink.bm.CONNECT_FAIL")) {
				bProgress = false;
				bDescription = false;
				bDialog = true;
			}

			if (bProgress == true) {
				if (mUploadProgress.getVisibility() != View.VISIBLE) {
					mUploadProgress.setVisibility(View.VISIBLE);
				}
			} else {
				// Hidden views use INVISIBLE, so they keep their space in the layout.
				if (mUploadProgress.getVisibility() != View.INVISIBLE) {
					mUploadProgress.setVisibility(View.INVISIBLE);
				}
			}

			if (bDescription == true) {
				if (mProcessDescription.getVisibility() != View.VISIBLE) {
					mProcessDescription.setVisibility(View.VISIBLE);
				}
			} else {
				if (mProcessDescription.getVisibility() != View.INVISIBLE) {
					mProcessDescription.setVisibility(View.INVISIBLE);
				}
			}

			// The text is set even when the description is hidden, so it is current once it is
			// shown again.
			mProcessDescription.setText(sMessage);

			if (bDialog == true) {
				showAlertDialog(sMessage);
			}
		}
	}

	/**
	 * Alertdialog Fragment
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private String mMessage;
		private OnUploadListener mCallBack;

		/**
		 * The message goes into the arguments so that it survives a recreation; onCreate reads it
		 * back.
		 */
		static AlertDialogFragment newInstance(String sMessage) {
			AlertDialogFragment dialogFragment = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("MESSAGE", sMessage);
			dialogFragment.setArguments(args);
			return dialogFragment;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			try {
				mCallBack = (OnUploadListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement " + OnUploadListener.class.getName());
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			mMessage = getArguments().getString("MESSAGE");
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.sync).setMessage(mMessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK is the only way out, because both the fragment and the dialog are
							// set not cancelable; it tells the host the upload is finished.
							mCallBack.onUploadFinished();
						}
					}).setCancelable(false);
			return builder.create();
		}
	}

	private void showAlertDialog(String sMessage) {
		// The host is notified before the views are hidden and the alert is added under the tag
		// that onStop dismisses.
		mCallBack.onShowAlertDialog();
		mUploadProgress.setVisibility(View.INVISIBLE);
		mProcessDescription.setVisibility(View.INVISIBLE);
		AlertDialogFragment.newInstance(sMessage).show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	private void unbindService() {
		// Does something only when this instance holds the binding. It then clears the binding and
		// the shared flags and reports completion, so a second call does nothing.
		if (UploadRecordService.sBound && mUploadRecordService != null) {
			getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);
			mUploadRecordService = null;
			UploadRecordService.sBound = false;
			UploadRecordService.sAutoUpload = false;
			mCallBack.onUploadFinished();
		}
	}
	private void unregisterUploadReceiver(){
		// The null check lets both onStop and onServiceDisconnected call this; the second call
		// does nothing.
		if(mUploadReceiver != null){
			getActivity().unregisterReceiver(mUploadReceiver);
			mUploadReceiver = null;
		}
	}
}
