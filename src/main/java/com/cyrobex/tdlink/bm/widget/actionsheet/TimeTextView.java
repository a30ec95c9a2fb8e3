/*
 * Shows a text view that, when tapped, opens a bottom sheet wheel of measurement times formatted
 * from a list of medical records, and reports the index of the tapped row. setCurrentValues builds
 * the time strings, creates the dialog on first use and fills the wheel. showActionSheet and
 * setPosition use the dialog and wheel made there, so setCurrentValues must run before either of
 * them. Each row index matches the record's position in the list that was passed in.
 */
package com.cyrobex.tdlink.bm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.model.MedicalRecord;
import com.cyrobex.tdlink.bm.util.DateUtils;
import com.cyrobex.tdlink.bm.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.bm.widget.wheel.WheelView;
import com.cyrobex.tdlink.bm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeTextView extends TextView {

    private List<String> mList;
    private WheelView mPicker;
    private Dialog mDialog;
    private ResultListener mResult;
    /**
     * The row to select after the wheel is filled; -1 leaves the first row selected.
     */
    private int mPosition = -1;

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(mOnClickListener);
    }

    public void setOnResultListener(ResultListener result) {
        mResult = result;
    }

    public void DismissDialog() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * A null list gives an empty wheel. Each record's measure time in milliseconds goes through a
     * Calendar into DateUtils.getTimeString with this view's context.
     */
    public void setCurrentValues(List<MedicalRecord> recordList, int position) {
        mList = new ArrayList<>();
        if (recordList != null) {
            for (MedicalRecord record : recordList) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(record.getMeasureDateTime());
                String timeStr = DateUtils.getTimeString(getContext(), c.getTime());

                mList.add(timeStr);
            }
        }
        mPosition = position;

        // The wheel is rebuilt on every call, so the sheet shows the most recent list.
        initPicker();
    }

    public void setPosition(int position) {
        mPosition = position;

        mPicker.setCurrentItem(position);
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                // The listener is called without a null check, so setOnResultListener must run
                // before the sheet is used.
                mResult.onResult(TimeTextView.this, itemIndex);

                mDialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showActionSheet(view);
        }
    };

    public void showActionSheet(View view) {
        // The grow-from-bottom animation is set before show. Bottom gravity, full width and
        // wrapped height are applied to the window once it is shown.
        mDialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        mDialog.show();
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {
        // The dialog is made once and kept, so repeated setCurrentValues calls only swap the
        // wheel's adapter.
        if (mDialog == null) {
            mDialog = new Dialog(getContext(),
                    R.style.Theme_ActionSheet);

            mDialog.setContentView(R.layout.actionsheet_wheel);
            mDialog.setOnDismissListener(dialogOnDismissListener);
            mDialog.setCanceledOnTouchOutside(true);
        }

        mPicker = (WheelView) mDialog.findViewById(R.id.wv);

        TMAdapter adapter = newWheelPicker(mList);

        mPicker.setViewAdapter(adapter);
        mPicker.setVisibleItems(5);
        // Row 0 is selected first, so an empty list or a position of -1 still leaves the first row
        // as the selection.
        mPicker.setCurrentItem(0);
        if (adapter.getItemsCount() > 0 && mPosition != -1) {
            mPicker.setCurrentItem(mPosition);
        }

        // The click listener is added once, even though initPicker runs on every setCurrentValues
        // call.
        if (mPicker.getClickingListeners().size() <= 0)
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
    }

    private TMAdapter newWheelPicker(List<String> values) {
        return new TMAdapter(getContext(), values);
    }

    private class TMAdapter extends AbstractWheelTextAdapter {

        private List<String> mValues;

        public TMAdapter(Context context, List<String> values) {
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
        void onResult(TimeTextView textView, int position);
    }
}
