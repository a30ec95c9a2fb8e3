/*
 * Shows a text field that can't take focus; tapping it opens a bottom sheet dialog with a wheel of
 * telehealth site names from the settings database, followed by a localized "other" entry. The
 * site list is loaded once, in the constructor. The dialog and its adapter are built on the first
 * tap and reused after that. Before each opening, the ResultListener can refresh the current value
 * through setValue, and that value decides which row is preselected. Picking a different name
 * reports it to the listener. Every dismissal, including the one that follows a pick, then reports
 * onResult(null, null).
 */
package com.cyrobex.tdlink.bm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.model.TeleHealthSystemUrl;
import com.cyrobex.tdlink.bm.service.SettingService;
import com.cyrobex.tdlink.bm.util.DbHelper;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.widget.edittext.AEditText;
import com.cyrobex.tdlink.bm.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.bm.widget.wheel.WheelView;
import com.cyrobex.tdlink.bm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {

    private ResultListener mResult;
    private Dialog dialog;
    /**
     * Holds the last known value. The picked text is compared with it exactly to decide whether to
     * report. Site names are compared with it ignoring case to choose the preselected row.
     */
    private String mOldValue = "";
    private WheelView mPicker;

    private SQLiteDatabase mDb;
    private DbHelper mDbHelper;
    private SettingService mSettingService;
    private List<TeleHealthSystemUrl> mServiceList;
    private TeleHealthWheelButton teleHealthWheelBtn;

    public TeleHealthWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With focus disabled, a tap never brings up the keyboard, and the click listener's
        // isFocusable check lets the sheet open.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        teleHealthWheelBtn = this;
        setInstance();
    }

    private void setInstance() {
        // Reads the DEMO_MODE preference with a default of false and turns it into a boolean
        // through its string form. It selects the mode of the SettingService built on the opened
        // database.
        boolean isDemoMode = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(this.getContext(), "DEMO_MODE", false).toString());
        mDbHelper = DbHelper.getDbHelper(this.getContext());
        mDb = mDbHelper.openDb();
        mSettingService = SettingService.newInstance(mDb, isDemoMode);
        // The list is loaded only here, and every later tap reuses it. initPicker relies on its
        // order matching the wheel rows.
        mServiceList = mSettingService.findCyroBexTeleHealthServiceList(this.getContext());
    }

    public void setOnResultListener(ResultListener result) {
        mResult = result;
    }

    public void DismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void setValue(String value) {
        mOldValue = value;
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                String value = ((TeleHealthAdapter) wheel.getViewAdapter()).getItemText(itemIndex).toString();
                // Choosing the value already held sends nothing, but the sheet still closes.
                if (!value.equals(mOldValue)) {
                    if (mResult != null)
                        mResult.onResult(teleHealthWheelBtn, value);
                }
                dialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mResult != null) {
                mResult.onResult(null, null);
            }
        }
    };

    public View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!view.isFocusable())
                showActionSheet(view);
        }
    };

    private void showActionSheet(View view) {
        if (dialog == null) {
            dialog = new Dialog(getContext(),
                    R.style.Theme_ActionSheet);

            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dialogOnDismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }

        // This runs before initPicker so the listener can update mOldValue through setValue before
        // the preselected row is worked out.
        if (mResult != null) {
            mResult.onUpdateCurrentValue(teleHealthWheelBtn);
        }
        initPicker();

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {
        mPicker = (WheelView) dialog.findViewById(R.id.wv);

        TeleHealthAdapter adapter = (TeleHealthAdapter) mPicker.getViewAdapter();
        // The adapter is created only while the wheel has none. Because the dialog is reused, the
        // rows built from mServiceList on the first opening stay for later openings.
        if (adapter == null) {
            List<String> values = new ArrayList<>();
            for (TeleHealthSystemUrl url : mServiceList) {
                values.add(url.getSiteName());
            }
            values.add(getContext().getResources().getString(R.string.other));
            adapter = new TeleHealthAdapter(getContext(), values);

            mPicker.setViewAdapter(adapter);
            mPicker.setVisibility(3);
        }
        if (adapter.getItemsCount() > 0) {

            // With no old value, row 1 is preselected.
            int indexValue = 1;

            if (mOldValue.length() > 0) {
                boolean found = false;
                // Index i in mServiceList equals the wheel row, because the rows list the sites in
                // the same order, ahead of "other". For example, sites [A, B] give rows [A, B,
                // other]; an old value of "b" selects row 1, and "Z" selects row 2.
                for (int i = 0; i < mServiceList.size(); i++) {
                    TeleHealthSystemUrl url = mServiceList.get(i);
                    if (mOldValue.toLowerCase(Locale.US).equals(url.getSiteName().toLowerCase(Locale.US))) {
                        indexValue = i;
                        found = true;
                        break;
                    }
                }

                // unknown values fall back to the last ("other") item
                if (!found)
                    indexValue = adapter.getItemsCount() - 1;
            }
            mPicker.setCurrentItem(indexValue);
        }

        // The click listener is added only on the first opening, so one pick fires one result.
        if (mPicker.getClickingListeners().size() <= 0)
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
    }

    private class TeleHealthAdapter extends AbstractWheelTextAdapter {

        private List<String> mValues;

        public TeleHealthAdapter(Context context, List<String> values) {
            super(context, R.layout.note_wheel_widget_item, NO_RESOURCE);
            mValues = values;
            setItemTextResource(R.id.tv_content);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            return mValues.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return mValues.get(index);
        }
    }

    public interface ResultListener {
        void onUpdateCurrentValue(TeleHealthWheelButton wheelButton);

        void onResult(TeleHealthWheelButton wheelButton, String value);
    }
}
