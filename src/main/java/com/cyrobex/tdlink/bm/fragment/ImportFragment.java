/*
 * Shows a non-cancelable full-screen progress view while a bound service imports records from a
 * meter, and turns the service's broadcast actions into progress, message text, alert dialogs and
 * callbacks to the hosting activity. The host must implement OnImportListener: it supplies the
 * meter connection and receives onImportStarted, onImportFinished and onShowAlertDialog. The
 * expected order is that onStart reads the arguments and registers the receiver, then the host
 * calls startImport, which binds the service, and onServiceConnected hands the settings over and
 * starts the import. Import state is shared through static fields of ImportMeterRecordService
 * (sBound, sLastState, sLastMessage) and ImportActivity.sStartImport, so it outlives any one
 * instance of this fragment.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.interfaces.OnImportListener;
import com.cyrobex.tdlink.bm.ImportActivity;
import com.cyrobex.tdlink.bm.ImportMeterRecordService;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;

public class ImportFragment extends FullScreenDialogFragmentBase {
	private static final String TAG = "ImportRecordDialogFragment";

	/**
	 * Import settings, read from the arguments in onStart or passed to startImport, and handed to
	 * the service only in onServiceConnected.
	 */
	private String mMeterMACAddress;
	/**
	 * Obtained from the host in startImport; while it is null, startImport does not bind the
	 * service.
	 */
	private AndroidBluetoothConnection mMeterConnection;
	private OnImportListener mCallBack;
	private boolean mNeedDelete;
	private int mMeterPos;
	private boolean mBLEMode;
	private boolean mStartByListenMode;

	//用于显示进度对话框
	private ProgressBar mImportProgress;
	private RelativeLayout mRootView; 
	private TextView mProcessDescription;
	
	/**
	 * Set when the service connects; until then unbindService does nothing.
	 */
	private ImportMeterRecordService mImportMeterRecordService;
	/**
	 * Non-null only between registerImportReceiver and unregisterImportReceiver, so unregistering
	 * twice is harmless.
	 */
	private BroadcastReceiver mImportReceiver;

	/**
	 * Actions the receiver listens for. ImportReceiver sorts each into failure, user-action,
	 * finish or progress handling, and an action missing from the filter in registerImportReceiver
	 * never reaches it.
	 */
	public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.cyrobex.tdlink.bm.BT_NOT_ENABLED_EXCEPTION";
	public static final String INTENT_IMPORTING = "com.cyrobex.tdlink.bm.IMPORTING";
	public static final String INTENT_IMPORT_SUCCESSFUL = "com.cyrobex.tdlink.bm.IMPORT_SUCCESSFUL";  
	public static final String INTENT_NO_RECORD_TO_IMPORT = "com.cyrobex.tdlink.bm.NO_RECORD_TO_IMPORT";
	public static final String INTENT_NOT_SUPPORT_METER = "com.cyrobex.tdlink.bm.NOT_SUPPORT_METER";
    public static final String INTENT_CONNECTING_METER = "com.cyrobex.tdlink.bm.CONNECTING_METER";
    public static final String INTENT_CONNECT_METER_SUCCESS = "com.cyrobex.tdlink.bm.CONNECT_METER_SUCCESS";
	public static final String INTENT_EXCEED_RETRY_TIMES = "com.cyrobex.tdlink.bm.EXCEED_RETRY_TIMES";
	public static final String INTENT_FINISH_IMPORT = "com.cyrobex.tdlink.bm.FINISH_IMPORT";
	public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.cyrobex.tdlink.bm.NEED_TO_PAIR_DEVICE";
	public static final String INTENT_UNKNOWN_EXCEPTION = "com.cyrobex.tdlink.bm.UNKNOWN_EXCEPTION";
	public static final String INTENT_READY_START_IMPORT = "com.cyrobex.tdlink.bm.READY_START_IMPORT";
	public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.cyrobex.tdlink.bm.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
	public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.cyrobex.tdlink.bm.CONNECTED_METER_NOT_CORRECT";
	public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.cyrobex.tdlink.bm.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
	public static final String INTENT_COMMUNICATION_TIMEOUT = "com.cyrobex.tdlink.bm.COMMUICATION_TIMEOUT";
	public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.cyrobex.tdlink.bm.NOT_SUPPORT_BLUETOOTH";
	public static final String INTENT_TURN_OFF_METER = "com.cyrobex.tdlink.bm.INTENT_TURN_OFF_METER";

	/**
	 * Every setting goes into the arguments bundle so a recreated fragment can read it again in
	 * onStart. With bluetoothStackFail true, onStart shows the failure alert instead of listening
	 * for the service.
	 */
	public static ImportFragment newInstance(String meterMacAddress, boolean startByListenMode, 
			boolean bleMode, boolean needDelete, int meterPos, boolean bluetoothStackFail) {
		ImportFragment importFragment = new ImportFragment();

		//设置传递的参数
		Bundle bundle = new Bundle();
		bundle.putString("METER_MAC_ADDRESS", meterMacAddress);
		bundle.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
		bundle.putBoolean("BLE_MODE", bleMode);
		bundle.putBoolean("NEED_DELETE", needDelete);
		bundle.putInt("METER_POS", meterPos);
		bundle.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
		importFragment.setArguments(bundle); //设置传递的参数

		return importFragment;
	}

	@Override
	public void onAttach(Activity activity) {
	      super.onAttach(activity);
	      // This makes sure that the container activity has implemented
	      // the callback interface. If not, it throws an exception
	      try {
	    	  mCallBack = (OnImportListener) activity;
	      } catch (ClassCastException e) {
	          throw new ClassCastException(activity.toString()
	                  + " must implement " + OnImportListener.class.getName());
	      }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back cannot close the import; it ends only through mCallBack.onImportFinished.
		setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.import_record, container, false);

		findViews(v);
		setViews();
		setListeners();

		//设置进度条对话的样式
		mImportProgress.setIndeterminate(false);
		// The same drawable is set for both modes; setIndeterminate(false) above makes the
		// determinate one apply.
		mImportProgress.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
				R.drawable.progress, null));
		mImportProgress.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(),
				R.drawable.progress, null));
		// The value is in pixels.
		mImportProgress.setMinimumHeight(20);

		return v;
	}
	
	/**
	 * Arguments are re-read on every start and overwrite the values last passed to startImport.
	 * The receiver registered here is released in onStop, unbindService or
	 * onServiceDisconnected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		mMeterMACAddress = getArguments().getString("METER_MAC_ADDRESS");
		mStartByListenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
		mBLEMode = getArguments().getBoolean("BLE_MODE");
		mNeedDelete = getArguments().getBoolean("NEED_DELETE");
		mMeterPos = getArguments().getInt("METER_POS");
		
		// When the Bluetooth stack failed, no receiver is registered; the user only sees the
		// alert, and its OK button ends the import.
		boolean bluetoothStackFail = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");
        if (!bluetoothStackFail) {
        	
        	registerImportReceiver(); //need to register receiver
        }
        else {
        	//显示对话框
            showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Closes any alert opened by showAlertDialog, found by the tag showAlertDialog used.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		// onStart registers a new receiver; broadcasts while stopped are dropped anyway.
		unregisterImportReceiver();
	}
	
	/**
	 * Meant to be called by the host after onStart. Binding happens only when the host's
	 * connection is non-null and the MAC address is non-empty; otherwise nothing starts and no
	 * callback fires.
	 */
	public void startImport(String meterMACAddress, boolean startByListenMode, boolean bleMode,
	        boolean needDelete, int meterPos) {
		
		mMeterConnection = mCallBack.getMeterConnection();
		mMeterMACAddress = meterMACAddress;
		mStartByListenMode = startByListenMode;
		mBLEMode = bleMode;
		mNeedDelete = needDelete;
		mMeterPos = meterPos;
		
		// The previous import has already finished when its last state is FINISH_IMPORT.
		if(ImportMeterRecordService.sLastState != ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) {
			if (null != mMeterConnection && !TextUtils.isEmpty(mMeterMACAddress)) {
				bindService();
			}
		}
		else {
			// The service already reported FINISH_IMPORT, so instead of starting again it is
			// released and its last message is shown in the alert.
			unbindService();
			showAlertDialog(ImportMeterRecordService.sLastMessage);
		}
    }

	/**
	 * Skips binding while the static flag says a binding exists, so a repeated startImport does
	 * not start a second import. The application context is used, so the binding is not tied to
	 * this activity instance.
	 */
	private void bindService() {
		if (!ImportMeterRecordService.sBound) {
			Intent intent = new Intent(getActivity(), ImportMeterRecordService.class);
			getActivity().getApplicationContext().bindService(intent, mImportMeterRecordServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Needs both the flag and the service reference; if the service never connected, nothing is
	 * unbound and the receiver stays registered. Clearing sBound lets the next bindService bind
	 * again.
	 */
	private void unbindService() {
		if (ImportMeterRecordService.sBound && mImportMeterRecordService != null) {
            getActivity().getApplicationContext().unbindService(mImportMeterRecordServiceConnection);
    		ImportMeterRecordService.sBound = false;
    		unregisterImportReceiver();
    	}
	}

	private void unregisterImportReceiver() {
		if (mImportReceiver != null) {
			getActivity().unregisterReceiver(mImportReceiver);
			mImportReceiver = null;
		}
	}

	/**
	 * Runs after bindService succeeds and is where the import really begins.
	 */
	private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
			mImportMeterRecordService = binder.getService();
			ImportMeterRecordService.sBound = true;
			if (ImportMeterRecordService.sBound) {
				mImportMeterRecordService.setImportMeterRecordServiceConnection(this);
				// All settings are passed before startImport is called on the service, then the
				// host is told the import started.
				mImportMeterRecordService.setMeterConnection(mMeterConnection);
				mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
				mImportMeterRecordService.setStartByListenMode(mStartByListenMode);
				mImportMeterRecordService.setBLEMode(mBLEMode);
				mImportMeterRecordService.setNeedDelete(mNeedDelete);
				mImportMeterRecordService.setMeterPos(mMeterPos);
				mImportMeterRecordService.startImport();
				mCallBack.onImportStarted();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The service was lost: both static flags are cleared so a later startImport binds
			// again, and no more broadcasts are handled.
			ImportMeterRecordService.sBound = false;
			ImportActivity.sStartImport = false;
			unregisterImportReceiver();
		}
	};

	private void findViews(View rootView) {
		mImportProgress = (ProgressBar)rootView.findViewById(R.id.pb_import);
		mProcessDescription = (TextView)rootView.findViewById(R.id.tv_process_description);
		mRootView = (RelativeLayout)rootView.findViewById(R.id.root_layout);
	}
	
	/**
	 * A new receiver is built on each start and released in onStop, so one is registered while the
	 * fragment is started.
	 */
	private void registerImportReceiver() {
		mImportReceiver = new ImportReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_READY_START_IMPORT);
		filter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
		filter.addAction(INTENT_UNKNOWN_EXCEPTION);
		filter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
		filter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
		filter.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
		filter.addAction(INTENT_EXCEED_RETRY_TIMES);
		filter.addAction(INTENT_NOT_SUPPORT_METER);
		filter.addAction(INTENT_CONNECTING_METER);
		filter.addAction(INTENT_CONNECT_METER_SUCCESS);
		filter.addAction(INTENT_IMPORTING);
		filter.addAction(INTENT_IMPORT_SUCCESSFUL);
		filter.addAction(INTENT_NO_RECORD_TO_IMPORT);
		filter.addAction(INTENT_COMMUNICATION_TIMEOUT);
		filter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
		filter.addAction(INTENT_FINISH_IMPORT);
		filter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);
		filter.addAction(INTENT_TURN_OFF_METER);

		// Only the app's own service sends these actions; from Android 13 other apps cannot reach
		// the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mImportReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mImportReceiver, filter);
		}
	}
	
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener()
	{
		// While importing, every key except HOME and POWER is consumed
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
				return false;
			}
			
			return true;
		}
	};

	private void setListeners() {
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}
	
	/**
	 * Runs before setListeners, so the root view already holds focus when the key listener is
	 * attached.
	 */
	private void setViews() {
		// focus the root view so that it receives key events
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();

		mImportProgress.setVisibility(View.VISIBLE);
		mProcessDescription.setVisibility(View.VISIBLE);
		// Shows the service's last message at once, so a fragment recreated mid-import shows the
		// current step before the next broadcast arrives.
		mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
	}
	
	/**
	 * Maps the action to display flags and a finish flag, then applies them in a fixed order:
	 * progress bar, message text, text visibility, then either onImportFinished or an alert.
	 * Example: INTENT_IMPORTING sets showProgress and showDescription, so both stay visible and no
	 * callback fires; INTENT_NO_RECORD_TO_IMPORT unbinds, hides both and calls onImportFinished.
	 */
	public class ImportReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentActionString = intent.getAction();
			Bundle bundle = intent.getExtras();
			// The IMPORT_MESSAGE extra becomes the description text for every action, even when
			// the text is then hidden.
			String message = bundle.getString("IMPORT_MESSAGE");
			boolean showProgress = false;
			boolean showDialog = false;
			boolean showDescription = false;
			boolean finishImport = false;
			
			// Nothing is handled while the dialog is not shown, including finish actions.
			if (!isVisible()) {
				return;
			}

			if (intentActionString.equals(INTENT_EXCEED_RETRY_TIMES) ||
				intentActionString.equals(INTENT_COMMUNICATION_TIMEOUT) ||
				intentActionString.equals(INTENT_UNKNOWN_EXCEPTION) ||
				intentActionString.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)){
	        	// Failures release the service and end the import with progress and text hidden.
	        	unbindService();
				finishImport = true;
				showProgress = false;
	        }
			else if (intentActionString.equals(INTENT_NEED_TO_PAIR_DEVICE) ||
					intentActionString.equals(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT) ||
					intentActionString.equals(INTENT_CONNECTED_METER_NOT_CORRECT) ||
					intentActionString.equals(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE) ||
					intentActionString.equals(INTENT_NOT_SUPPORT_METER) ||
					intentActionString.equals(INTENT_NOT_SUPPORT_BLUETOOTH)) {
				// Problems the user must act on keep the service bound and show the message in an
				// alert instead of finishing.
				showDialog = true;
				showProgress = false;
				showDescription = true;
			}
			else if (intentActionString.equals(INTENT_NO_RECORD_TO_IMPORT)) {
				// No records: the import ends with the text hidden.
				unbindService();
				finishImport = true;
			}
			else if (intentActionString.equals(INTENT_IMPORT_SUCCESSFUL)) {
				// Success keeps the message visible while the host is told the import ended.
				unbindService();
				finishImport = true;
				showDescription = true;
			}
	        else if (intentActionString.equals(INTENT_READY_START_IMPORT) ||
	        		intentActionString.equals(INTENT_CONNECTING_METER) ||
	        		intentActionString.equals(INTENT_CONNECT_METER_SUCCESS) ||
	        		intentActionString.equals(INTENT_IMPORTING)) {
				// Progress steps show both the bar and the current message.
				showDescription = true;
				showProgress = true;
			}
			else if (intentActionString.equals(INTENT_FINISH_IMPORT) || intentActionString.equals(INTENT_TURN_OFF_METER)) {
				// End of import or meter turned off: the service is released and the host is told,
				// with nothing left visible.
				unbindService();
				finishImport = true;
			}

			if (showProgress) {
				if (mImportProgress.getVisibility() != View.VISIBLE) {
					mImportProgress.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (mImportProgress.getVisibility() != View.INVISIBLE) {
					mImportProgress.setVisibility(View.INVISIBLE);
				}
			}
			
			mProcessDescription.setText(message);
			
			if (showDescription) {
				if (mProcessDescription.getVisibility() != View.VISIBLE) {
					mProcessDescription.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (mProcessDescription.getVisibility() != View.INVISIBLE) {
					mProcessDescription.setVisibility(View.INVISIBLE);
				}
			}
			
			// finishImport takes priority over showDialog, though no action sets both.
			if (finishImport) {
	        	mCallBack.onImportFinished();
			}
			else if (showDialog) {
	        	showAlertDialog(message);
	        }
		}
	}
	
	/**
	 * Tells the host first, then hides progress and text so only the alert's message shows; the
	 * alert is a child fragment, which onStop dismisses by its tag.
	 */
	private void showAlertDialog(String message) {
		mCallBack.onShowAlertDialog();
		
		mImportProgress.setVisibility(View.INVISIBLE);
		mProcessDescription.setVisibility(View.INVISIBLE);
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(message);
        newFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}
	
	/**
	 * Non-cancelable alert whose only button ends the import through the host's onImportFinished.
	 * The message travels in the arguments, so it survives recreation of the fragment.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private OnImportListener mCallBack;
		private String mMessage;
		
		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment newFragment = new AlertDialogFragment();
			
			//针对设备连接不成功进行对话框提示
			Bundle bundle = new Bundle();
			bundle.putString("MESSAGE", message);
			newFragment.setArguments(bundle);
			
			return newFragment;
	    }
		
		@Override
		public void onAttach(Activity activity) {
		      super.onAttach(activity);
		      // This makes sure that the container activity has implemented
		      // the callback interface. If not, it throws an exception
		      try {
		    	  mCallBack = (OnImportListener) activity;
		      } catch (ClassCastException e) {
		          throw new ClassCastException(activity.toString()
		                  + " must implement " + OnImportListener.class.getName());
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
	        builder.setTitle(R.string.title_import)
	        .setMessage(mMessage)
	        .setPositiveButton(R.string.ok,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	mCallBack.onImportFinished();
	                    }
	                }
		        )
		        .setCancelable(false);
	        return builder.create();
	    }
	}
}
