/*
 * Shows a picker of paired Bluetooth devices and hands the chosen device address to the host
 * activity. show() runs twice. On the first call, with Bluetooth on and getPairedMeter false, it
 * only starts a background thread that reads the paired devices. A Handler on the constructing
 * thread then shows a progress spinner and, when the result arrives, shows either an alert or, on
 * success, sets getPairedMeter and calls show() again. That second call really displays the
 * dialog, and initValue() fills the list. The list and the item clicks both read mPairedDevices,
 * so list positions match device indices.
 */
package com.cyrobex.tdlink.bm.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.cyrobex.interfaces.OnManualImportClickListener;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.handlers.BtHandler;
import com.taidoc.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.taidoc.pclinklibrary.exceptions.NotSupportBluetoothException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewDialog extends Dialog {
    private ListView mListView = null;
    private List<BluetoothDevice> mPairedDevices;
    private Button mCancel;
    private FragmentActivity mActivity;
    private SearchPairedMeterThread mSearchPairedMeterThread;
    /**
     * Spinner shown while the search thread runs; the handler creates it lazily and keeps it for
     * later searches.
     */
    public ProgressDialog getMeterProgressDialog;
    /**
     * Gate for show(): set true only after a successful search with at least one matching meter,
     * and cleared again as soon as show() uses it, so each outside call to show() starts a new
     * search.
     */
    public boolean getPairedMeter;
    private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
    private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
    private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
    private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
    private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;
    private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the dialog; handleMessage touches views, so that must be the UI thread.
     */
    private PairedMeterHandler mPairedMeterHandler = new PairedMeterHandler(this);


    /**
     * The context must be a FragmentActivity, or this cast throws ClassCastException; selecting a
     * device further casts it to OnManualImportClickListener.
     */
    public ListViewDialog(Context context) {
        super(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void show() {
        // Layout and listeners are set on every call, including the second call the handler makes
        // after a successful search.
        setContentView(R.layout.listview_dialog);
        findViews();
        setListeners();
        BluetoothAdapter mBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return;
        } else if (!mBluetoothAdapter.isEnabled()) {
            // With Bluetooth off nothing is shown; only this static flag on BtHandler is raised.
            BtHandler.sCallFromManualImportEnabledBtRequest=true;
            return;
        } else {
            // First pass: start the search and return without showing; the handler calls show()
            // again with the flag true, and the reset below makes the next outside call search
            // again.
            if(!getPairedMeter){
                getPairedMeter = false;
                searchPairedMeter();
                return;
            }
            getPairedMeter=false;
            super.show();
        }

    }


    private void findViews() {
        mListView = (ListView) findViewById(R.id.lv_content);
        mCancel = (Button) findViewById(R.id.btn_cancel);
    }

    private void setListeners() {
        mListView.setOnItemClickListener(mListViewOnItemClickListener);
        mCancel.setOnClickListener(mCancelOnClickListener);
    }

    /**
     * getItem and getItemId both return the position, so callers map a row back through
     * mPairedDevices rather than through the adapter.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private List<String> mList;

        public ListAdapter(Context context, List<String> list) {
            mList = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as it is; only a missing row is inflated.
            if (view == null)
                view = inflater.inflate(R.layout.listview_dialog_content, null);
            CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.ctv_item);
            ctv.setText(mList.get(position).toString());
            return view;

        }
    }


    /**
     * Fills the list from mPairedDevices after a successful search; with exactly one device it
     * skips the choice, e.g. devices [A] send A's address straight to the activity and close the
     * dialog, while [A, B] give two rows.
     */
    private void initValue() {
        if (mListView.getAdapter() != null && mListView.getAdapter().getCount() > 0) {
            mListView.removeAllViews();
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < mPairedDevices.size(); i++) {
            items.add(mPairedDevices.get(i).getName());
        }
        // Zero items cannot reach here, since the handler only calls this when the meter list is
        // non-empty, which needs at least one device.
        if(items.size()==1){
            String value = mPairedDevices.get(0).getAddress();
            // An address of "N/A" or an empty one is not passed on, but the dialog is still
            // dismissed.
            if(!value.equals("N/A") && !TextUtils.isEmpty(value)){
                ((OnManualImportClickListener) mActivity).OnManualImportClicked(value);
            }
            dismiss();
        }else{
            mListView.setAdapter(new ListAdapter(getContext(), items));
            mListView.setSelection(0);
        }


    }

    /**
     * position indexes mPairedDevices directly, because the adapter rows were built from it in the
     * same order.
     */
    private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            String value = mPairedDevices.get(position).getAddress();

            if (!value.equals("N/A") && !TextUtils.isEmpty(value)) {
                ((OnManualImportClickListener) mActivity).OnManualImportClicked(value);
            }
            dismiss();

        }
    };


    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * A Thread can run only once, so the handler nulls mSearchPairedMeterThread after each result
     * and this check builds a fresh one for the next search.
     */
    private void searchPairedMeter() {
        if (mSearchPairedMeterThread == null) {
            mSearchPairedMeterThread = new SearchPairedMeterThread();
        }
        mSearchPairedMeterThread.start();
    }

    /**
     * Runs off the UI thread and reports only through mPairedMeterHandler: PLEASE_WAIT first, then
     * one of SUCCESS, NO_PAIRED_METER, NOT_SUPPORT_BLUETOOTH or FAIL.
     */
    private class SearchPairedMeterThread extends Thread {
        @Override
        public void run() {
            try {
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);
                Bundle bundle = new Bundle();

                // mPairedDevices is replaced here and then pruned in place; the list rows and
                // clicks later read this same list.
                mPairedDevices = BluetoothUtil.getPairedDevices();

                //remove TaidocMeter
                for (int i = mPairedDevices.size() - 1; i >= 0; i--) {
                    if (mPairedDevices.get(i).getName().toLowerCase().contains("taidoc")) {
                        mPairedDevices.remove(i);
                    }
                }

                // meterList holds "name/address" strings for devices the library recognises as a
                // meter series or whose lowercase name contains one of the listed fragments; it
                // decides whether the picker appears, while the picker itself lists all of the
                // pruned mPairedDevices.
                ArrayList<String> meterList = new ArrayList<String>();
                Locale locale = getContext().getResources().getConfiguration().locale;
                for (BluetoothDevice device : mPairedDevices) {
                    if (BluetoothUtil.checkMeterSeries(device.getName().toLowerCase(locale))) {
                        meterList.add(device.getName() + "/" + device.getAddress());
                    } else if (device.getName().toLowerCase(locale).contains("diamond") || device.getName().toLowerCase(locale).contains("fora") || device.getName().toLowerCase(locale).contains("test-") || device.getName().toLowerCase(locale).contains("tng")) {
                        meterList.add(device.getName() + "/" + device.getAddress());
                    }
                }

                // SUCCESS is sent whenever any device survived the pruning, even with an empty
                // meterList; the handler then treats an empty list like no meter.
                if (mPairedDevices.size() > 0) {
                    Message msg = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
                    bundle.clear();
                    bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, meterList);
                    msg.setData(bundle);
                    mPairedMeterHandler.sendMessage(msg);
                } else {
                    mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
                }

            } catch (NotSupportBluetoothException e) {
                Log.e(ListViewDialog.class.getName(), "not support bluetooth", e);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);

            } catch (Exception e) {
                Log.e(ListViewDialog.class.getName(), "get paried meter error", e);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
            }
        }
    } // End of Thread


    /**
     * Runs on the Looper thread the dialog was built on, so the UI calls below are allowed;
     * messages are dropped once the weakly held dialog is collected, though the helpers also use
     * the outer instance for mActivity and initValue.
     */
    private class PairedMeterHandler extends Handler {
        private final WeakReference<ListViewDialog> mDialog;

        public PairedMeterHandler(ListViewDialog dialog) {
            mDialog = new WeakReference<ListViewDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ListViewDialog listViewDialog = mDialog.get();
            if (listViewDialog != null) {
                switch (msg.what) {
                    case MESSAGE_STATE_PLEASE_WAIT:
                        showProcessDialog(listViewDialog);
                        break;
                    case MESSAGE_STATE_GET_METER_LIST_SUCCESS: {
                        // Each entry is split on "/", e.g. "Meter/AA:BB:CC:DD:EE:FF" gives name
                        // "Meter" and value "AA:BB:CC:DD:EE:FF", which is stored lowercased as
                        // "aa:bb:cc:dd:ee:ff".
                        ArrayList<String> receivedSet = msg.getData().getStringArrayList(PAIRED_METER_BUNDLE_KEY);
                        CharSequence[] entriesArray = null, entryValuesArray = null;
                        List<String> entriesSet = null, entryValuesSet = null;
                        String name, value;
                        if (receivedSet.size() > 0) {
                            Locale locale = mActivity.getResources().getConfiguration().locale;
                            entriesSet = new ArrayList<String>();
                            entryValuesSet = new ArrayList<String>();
                            for (String setting : receivedSet) {
                                String[] splitSetting = setting.split("/");
                                name = splitSetting[0];
                                value = splitSetting[1];
                                entriesSet.add(name + "/" + value);
                                entryValuesSet.add(value.toLowerCase(locale));
                            }


                            // Both arrays stay null when receivedSet is empty, which selects the
                            // alert branch below.
                            if (entriesSet.size() > 0) {
                                entriesArray = new CharSequence[entriesSet.size()];
                                entriesSet.toArray(entriesArray);
                            }
                            if (entryValuesSet.size() > 0) {
                                entryValuesArray = new CharSequence[entryValuesSet.size()];
                                entryValuesSet.toArray(entryValuesArray);
                            }
                        }

                        closeProcessDialog(listViewDialog);
                        // Clears the thread reference so that the next search can build a new
                        // Thread.
                        stopSearchPairedMeterThread(listViewDialog);

                        if (entriesArray == null || entryValuesArray == null) {
                            listViewDialog.getPairedMeter = false;
                            showAlertDialog(listViewDialog,
                                    ListViewDialog.this.mActivity.getString(R.string.confirm_pairing_and_selected_list));
                        } else {
                            // Setting the flag first makes this show() take its displaying branch
                            // instead of searching again; initValue() then runs after that call
                            // has set the content view and found the views.
                            listViewDialog.getPairedMeter = true;

                            listViewDialog.show();
                            initValue();
                        }
                        break;
                    }
                    // Both outcomes share the unsupported-Bluetooth message.
                    case MESSAGE_STATE_GET_METER_LIST_FAIL:
                    case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH: {
                        listViewDialog.getPairedMeter = false;
                        closeProcessDialog(listViewDialog);
                        showAlertDialog(listViewDialog,
                                mActivity.getString(R.string.android_device_not_support_bluetooth));
                        stopSearchPairedMeterThread(listViewDialog);
                        break;
                    }
                    case MESSAGE_STATE_NO_PAIRED_METER: {
                        listViewDialog.getPairedMeter = false;
                        closeProcessDialog(listViewDialog);
                        showAlertDialog(listViewDialog,
                                mActivity.getString(R.string.confirm_pairing_and_selected_list));
                        stopSearchPairedMeterThread(listViewDialog);
                        break;
                    }
                }
            }
        }


        /**
         * Only drops the reference; the thread sends its result as its last step, so it has
         * already finished or is about to.
         */
        private void stopSearchPairedMeterThread(ListViewDialog listViewDialog) {
            if (mSearchPairedMeterThread != null) {
                mSearchPairedMeterThread = null;
            }
        }

        /**
         * One ProgressDialog is reused across searches; the user cannot cancel it, and only
         * closeProcessDialog closes it.
         */
        private void showProcessDialog(ListViewDialog listViewDialog) {
            if (listViewDialog.getMeterProgressDialog == null) {
                listViewDialog.getMeterProgressDialog = new ProgressDialog(
                        mActivity);
            }
            listViewDialog.getMeterProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            listViewDialog.getMeterProgressDialog
                    .setMessage(mActivity.getString(R.string.search_meter_please_wait));
            listViewDialog.getMeterProgressDialog.setCancelable(false);
            listViewDialog.getMeterProgressDialog.show();
        }

        /**
         * Shown through the activity's support FragmentManager under a fixed tag.
         */
        private void showAlertDialog(ListViewDialog listViewDialog,
                                     String message) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment
                    .newInstance(message);

            alertDialogFragment.show(
                    mActivity.getSupportFragmentManager(),
                    "FRAGMENT_ALERT_DIALOG");
        }

        private void closeProcessDialog(ListViewDialog listViewDialog) {
            if (listViewDialog.getMeterProgressDialog != null) {
                listViewDialog.getMeterProgressDialog.dismiss();
            }
        }

    }


    /**
     * Keeps its message in the fragment arguments, so the message survives when the
     * FragmentManager recreates the fragment.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private static final String MESSAGE_BUNDLE_KEY = "MESSAGE";

        private String mMessage;

        public static AlertDialogFragment newInstance(
                String message) {
            AlertDialogFragment alertDialog = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putSerializable(MESSAGE_BUNDLE_KEY, message);
            alertDialog.setArguments(args);
            return alertDialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle = getArguments();
            // getArguments() is set only when the fragment is built through newInstance.
            mMessage = bundle.getString(MESSAGE_BUNDLE_KEY);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder
                    .setTitle(R.string.title_import)
                    .setMessage(mMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // Empty on purpose: AlertDialog closes itself when a button is pressed.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            return builder.create();
        }
    }


}
