/*
 * Turns a read-only text field into a button that opens a bottom-anchored dialog with a wheel of
 * whole numbers from 1 to 60, and reports the picked number through ResultListener. On click,
 * showActionSheet builds the dialog once, then calls onUpdateCurrentValue so the listener can set
 * the current value. initPicker then rebuilds the list and adapter and scrolls to that value. An
 * in-range click reports the number when it differs from the current value and always dismisses
 * the dialog, and the dismissal itself reports 0. Dialog, wheel and list are fields reused on
 * every opening.
 */
package com.cyrobex.tdlink.bm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.util.MathUtils;
import com.cyrobex.tdlink.bm.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.bm.widget.wheel.WheelView;
import com.cyrobex.tdlink.bm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class IntervalWheelButton extends EditText {
    /**
     * Both bounds fix the range built in initValueList. The minimum also becomes the preselection
     * threshold, but only once setCurrentValues copies it into mTargetMinValue.
     */
    private static final int WHEEL_TARGET_MIN_VALUE       = 1;
    private static final int WHEEL_TARGET_MAX_VALUE       = 60;

    private static final int WHEEL_TARGET_VALUE_INTERVAL  = 1;

    /**
     * Number strings rebuilt on each opening; the entry for value v sits at index v-1 because the
     * list starts at 1 and steps by 1.
     */
    private List<String>     intervalList;

    private Dialog           dialog;
    private WheelView        mPicker;
    private ResultListener   mResult;
    /**
     * Value marked as current by the caller: it is preselected, and a click on the same number
     * reports nothing.
     */
    private int mCurrentMinValue;
    private int mTargetMinValue;
    private int mTargetMaxValue;
    private int mTargetValueInterval;

    /**
     * Points at this button so the anonymous listeners can pass it to ResultListener.
     */
    private IntervalWheelButton intervalWheelBtn;

    public IntervalWheelButton(Context context) {
        super(context);

        // Focus is turned off in every constructor so a tap opens the wheel instead of editing
        // text.
        setFocusable(false);
        setFocusableInTouchMode(false);

        setOnClickListener(mOnClickListener);

        intervalWheelBtn = this;
    }

    public IntervalWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);
        setFocusableInTouchMode(false);

        setOnClickListener(mOnClickListener);

        intervalWheelBtn = this;
    }

    public IntervalWheelButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        setFocusable(false);
        setFocusableInTouchMode(false);

        setOnClickListener(mOnClickListener);

        intervalWheelBtn = this;
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Indices at or past the item count are ignored and leave the dialog open.
            if (itemIndex < wheel.getViewAdapter()
                    .getItemsCount()) {
                // Parses the clicked text as an integer and compares it with the current value.
                // With current 15, a click on "15" reports nothing, while a click on "20" reports
                // 20.
                boolean valueChanged = mCurrentMinValue != Integer
                        .valueOf(((IntervalAdapter) wheel.getViewAdapter())
                                .getItemText(itemIndex).toString());
                if (valueChanged) {
                    @SuppressWarnings("unchecked")
                    IntervalAdapter wheelAdapter = (IntervalAdapter) mPicker
                            .getViewAdapter();

                    if (mResult != null) {
                        // The reported value is the clicked entry, as checked above. It is parsed
                        // and reformatted with "###" to find its entry in intervalList.
                        double selResult = MathUtils
                                .convertStringToValue(wheelAdapter
                                        .getItemText(itemIndex)
                                        .toString());
                        int selectIndex = intervalList.indexOf(MathUtils
                                .convertValueToString(selResult, "###"));
                        mResult.onResult(intervalWheelBtn, Integer.valueOf(intervalList.get(selectIndex)));
                    }
                }
                // Dismisses after any in-range click, which fires dialogOnDismissListener, so a
                // reported number is followed by a report of 0.
                dialog.dismiss();
            }
        }
    };

    /**
     * One listener at a time; a new call replaces the old one, and null silences all reports.
     */
    public void setOnResultListener(IntervalWheelButton.ResultListener result) {
        this.mResult = result;
    }

    /**
     * Closes the dialog only if it exists; the dismissal still reports 0.
     */
    public void DismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    /**
     * onResult receives the picked number, or 0 on each dismissal. onUpdateCurrentValue is called
     * on each opening before the wheel is built, which lets it call setCurrentValues.
     */
    public interface ResultListener {
        public void onResult(IntervalWheelButton intervalWheelBtn, int value);

        public void onUpdateCurrentValue(IntervalWheelButton intervalWheelBtn);
    }

    /**
     * Stores the value to preselect and sets the lower bound that initPicker checks; the maximum
     * and step are stored too.
     */
    public void setCurrentValues(int currentValue) {
        this.mCurrentMinValue = currentValue;
        this.mTargetMinValue = WHEEL_TARGET_MIN_VALUE;
        this.mTargetMaxValue = WHEEL_TARGET_MAX_VALUE;
        this.mTargetValueInterval = WHEEL_TARGET_VALUE_INTERVAL;
    }

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mResult != null) {
                // 0 is reported whenever the dialog is dismissed
                mResult.onResult(intervalWheelBtn, 0);
            }
        }
    };

    /**
     * The dialog is created once and reused. The listener refresh runs before initPicker so a
     * newly set value is preselected, the animation is set before show, and gravity and full-width
     * layout come after.
     */
    private void showActionSheet(View view) {

        if (null == dialog) {
            dialog = new Dialog(view.getContext(),
                    R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dialogOnDismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }

        if(mResult != null) {
            mResult.onUpdateCurrentValue(intervalWheelBtn);
        }

        // Clears the old adapter before initPicker builds a new one from the rebuilt list.
        if (mPicker != null) {
            mPicker.setViewAdapter(null);
        }

        initPicker();

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionSheet(v);
        }
    };

    private void initPicker(){
        mPicker = (WheelView) dialog.findViewById(R.id.wv);
        mPicker.setTextAlign(TDLinkEnum.Alignment.Center);

        initValueList();
        IntervalAdapter wheelAdapter = newWheelPicker(intervalList, 0, false);

        // bind adapters to widget
        mPicker.setViewAdapter(wheelAdapter);
        mPicker.setVisibleItems(5);

        // Defaults to the first entry, value 1. The block below moves the wheel only for a value
        // of at least 1 whose String.valueOf text matches an entry exactly.
        mPicker.setCurrentItem(0);

        // initialize selection
        if(wheelAdapter.getItemsCount() > 0) {
            if(mCurrentMinValue >= mTargetMinValue) {
                String strCurMinValue = String.valueOf(mCurrentMinValue);
                if (wheelAdapter.indexOf(strCurMinValue) != -1) {
                    mPicker.setCurrentItem(wheelAdapter
                            .indexOf(strCurMinValue));
                }
            }
        }

        // add listener
        if(mPicker.getClickingListeners().size() <= 0) {
            // Added only while the reused wheel has no listener; each opening would otherwise add
            // one more, and a single click would report several times.
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
        }
    }

    /**
     * Copies entries to show, starting after the entry matching oldMin when oldMin is above 0 and
     * omitting the last when dropLast is set. With oldMin 0 and dropLast false it copies all 60;
     * with oldMin 10 matched and dropLast true it would give 11 to 59.
     */
    private IntervalWheelButton.IntervalAdapter newWheelPicker(List<String> pickerList, double oldMin, boolean dropLast) {
        List<String> showList = new ArrayList<String>();
        int minValueIndex = (oldMin > 0) ? pickerList.indexOf(MathUtils
                .convertValueToString(oldMin, "###")) : -1;
        int lastIndex = pickerList.size();
        if (dropLast) {
            lastIndex--;
        }
        for (int i = minValueIndex + 1; i < lastIndex; i++) {
            showList.add(pickerList.get(i));
        }

        return new IntervalWheelButton.IntervalAdapter(this.getContext(), showList);
    }

    /**
     * String-list adapter drawn through tv_content; indexOf supports the preselection lookup.
     */
    private class IntervalAdapter extends AbstractWheelTextAdapter {

        private List<String> mValues = new ArrayList<>();

        public IntervalAdapter(Context context, List<String> values) {
            super(context, R.layout.note_wheel_widget_item, 0);
            mValues = values;
            setItemTextResource(R.id.tv_content);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return mValues.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return mValues.get(index);
        }

        public int indexOf(String value) {
            return mValues.indexOf(value);
        }
    }

    /**
     * Adds one "###"-formatted string per whole number from the minimum to the maximum inclusive,
     * 60 entries in all, so value 15 lands at index 14.
     */
    private void initValueList() {
        intervalList = new ArrayList<String>();
        for(int index = WHEEL_TARGET_MIN_VALUE ; index <= WHEEL_TARGET_MAX_VALUE ; index++){
            intervalList.add(MathUtils
                    .convertValueToString(index, "###"));
        }
    }
}
