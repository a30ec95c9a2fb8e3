/*
 * Read-only text field that opens a bottom dialog with two wheels for choosing a temperature
 * range, minimum on the left and maximum on the right, shown either as Celsius in tenths or as
 * whole Fahrenheit degrees. Before each opening the listener may push the current range through
 * setCurrentValues; initPicker then rebuilds the value lists and the left wheel, and initPicker2
 * rebuilds the right wheel so it only offers values above the chosen minimum, rerun whenever the
 * left wheel stops scrolling. Clicking an item on either wheel turns both selections into Celsius
 * and Fahrenheit through index-aligned lists, reports them, and dismisses the dialog.
 */
package com.cyrobex.tdlink.bm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.util.MathUtils;
import com.cyrobex.tdlink.bm.util.MedicalRecordUtils;
import com.cyrobex.tdlink.bm.widget.edittext.AEditText;
import com.cyrobex.tdlink.bm.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.bm.widget.wheel.OnWheelScrollListener;
import com.cyrobex.tdlink.bm.widget.wheel.WheelView;
import com.cyrobex.tdlink.bm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A TM Picker Set Up
 *
 */
public class TMWheelButton extends AEditText {

    /**
     * Celsius range and step of the wheels; in Fahrenheit mode setCurrentValues converts the
     * bounds and widens the step to 1.
     */
    private static final float WHEEL_TARGET_MIN_VALUE = 14.0f;
    private static final float WHEEL_TARGET_VALUE_INTERVAL = 0.1f;
    private static final float WHEEL_TARGET_MAX_VALUE = 41.0f;

    public void DismissDialog(){
        if (dialog != null){
            dialog.dismiss();
        }
    }


    private ResultListener mResult;
    private boolean mIsUnit_F;
    /**
     * Range the sheet opens with, in the unit given to setCurrentValues.
     */
    private float mCurrentMinValue;
    private float mCurrentMaxValue;
    /**
     * Bounds and step used to turn a current value into a wheel position; they are set only in
     * setCurrentValues and stay 0 until it has been called.
     */
    private float mTargetMinValue;
    private float mTargetMaxValue;
    private float mTargetValueInterval;
    private WheelView mPicker;
    private WheelView mPicker2;
    /**
     * Celsius labels, one per 0.1 step from the range start.
     */
    private List<String> tmList_C;
    /**
     * Fahrenheit labels with consecutive duplicates dropped; this is the list the wheels show in
     * Fahrenheit mode.
     */
    private List<String> tmList_F;
    /**
     * One rounded Fahrenheit label per Celsius entry, so index i here and index i in tmList_C
     * describe the same step.
     */
    private List<String> tmList_F2;
    private Dialog dialog;
    private TMWheelButton tmWheelBtn;

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                // A click reports only when the clicked value differs from the opening value for
                // that wheel; clicking the value the sheet opened with just closes it.
                double currentValue = (wheel.getId() == R.id.wv_1) ? mCurrentMinValue : mCurrentMaxValue;
                double value = MathUtils.convertStringToValue(((TMAdapter)wheel.getViewAdapter()).getItemText(itemIndex).toString());

                if (value != currentValue) {
                    TMAdapter adapter1 = (TMAdapter) mPicker.getViewAdapter();
                    TMAdapter adapter2 = (TMAdapter) mPicker2.getViewAdapter();

                    if (mResult != null) {
                        // Both wheels' selections are read, not just the clicked one, so one click
                        // reports the full range.
                        double min = MathUtils.convertStringToValue(adapter1.getItemText(mPicker.getCurrentItem()).toString());
                        double max = MathUtils.convertStringToValue(adapter2.getItemText(mPicker2.getCurrentItem()).toString());
                        int indexOfMin,indexOfMax;
                        if (!mIsUnit_F){
                            indexOfMin = tmList_C.indexOf(MathUtils.convertValueToString(min, "#0.0"));
                        } else {
                            // In Fahrenheit mode indexOf returns the first Celsius step that
                            // rounds to that whole degree, so the reported Celsius value is the
                            // lowest one sharing the chosen Fahrenheit label.
                            indexOfMin = tmList_F2.indexOf(MathUtils.convertValueToString(min, "###"));
                        }
                        if (!mIsUnit_F){
                            indexOfMax = tmList_C.indexOf(MathUtils.convertValueToString(max, "#0.0"));
                        } else {
                            indexOfMax = tmList_F2.indexOf(MathUtils.convertValueToString(max, "###"));
                        }

                        // Both lists are read at the same index, giving matching Celsius and
                        // Fahrenheit values for each end of the range.
                        mResult.onResult(tmWheelBtn,
                            (float)MathUtils.convertStringToValue(tmList_C.get(indexOfMin)),
                            (float)MathUtils.convertStringToValue(tmList_C.get(indexOfMax)),
                            Integer.valueOf(tmList_F2.get(indexOfMin)),
                            Integer.valueOf(tmList_F2.get(indexOfMax)));
                    }
                }
                dialog.dismiss();
            }
        }
    };


    private OnWheelScrollListener mPickerOnWheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only the minimum wheel drives the maximum wheel. Its position indexes the full list
            // directly because the left adapter starts at index 0 of that list.
            if (wheel.getId() == R.id.wv_1) {
                List<String> tList = mIsUnit_F ? tmList_F : tmList_C;
                double minselect = MathUtils.convertStringToValue(tList.get(wheel.getCurrentItem()));
                initPicker2(minselect);
            }
        }
    };


    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal, whether by touching outside or after a wheel click, and
            // reports all zeros.
            if (mResult != null){
                mResult.onResult(tmWheelBtn, 0.0f,0.0f,0,0);
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showActionSheet(view);
        }
    };

    public TMWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Not focusable, so a tap goes to the click listener to open the wheels rather than
        // starting text entry.
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);

        setOnClickListener(mOnClickListener);

        tmWheelBtn = this;
    }

    /**
     * Sets the listener that will be notified when target temperature
     * changed.
     */
    public void setOnResultListener(ResultListener l) {
        mResult = l;
    }

    public void setIsUnit_F(boolean isUnitF){
        mIsUnit_F = isUnitF;
    }
    /**
     * Values must be in the unit given by isUnitF, because initPicker measures them against the
     * bounds chosen here.
     */
    public void setCurrentValues(float minValue, float maxValue, boolean isUnitF) {
        mCurrentMinValue = minValue;
        mCurrentMaxValue = maxValue;
        mIsUnit_F = isUnitF;

        mTargetMinValue = WHEEL_TARGET_MIN_VALUE;
        mTargetMaxValue = WHEEL_TARGET_MAX_VALUE;
        mTargetValueInterval = WHEEL_TARGET_VALUE_INTERVAL;
        if(mIsUnit_F) {
            mTargetMinValue = MedicalRecordUtils.convertCelsiusToFahrenheit(WHEEL_TARGET_MIN_VALUE);
            mTargetMaxValue = MedicalRecordUtils.convertCelsiusToFahrenheit(WHEEL_TARGET_MAX_VALUE);
            mTargetValueInterval = 1f;
        }
    }

    /**
     * Treats value as Celsius. With isF it builds a Fahrenheit label for every 0.1 step from 14.0
     * and returns the one (value − 14.0) / 0.1 steps in, so a value below the range or past its
     * last step gives an index outside the list. Otherwise whole values print without decimals,
     * e.g. 37.0 gives "37" while 36.5 stays "36.5".
     */
    public static String convertValueToString(float value, boolean isF) {


        String valueString = "";
        List<String> tmList_F = new ArrayList<String>();
        if (isF){
            for (float f = WHEEL_TARGET_MIN_VALUE; f <= WHEEL_TARGET_MAX_VALUE; f += WHEEL_TARGET_VALUE_INTERVAL) {
                tmList_F.add(String.valueOf(MedicalRecordUtils.convertCelsiusToFahrenheit(f)));
            }

            if (value == 40){
                valueString = tmList_F.get((int)((value - WHEEL_TARGET_MIN_VALUE)/WHEEL_TARGET_VALUE_INTERVAL));
            }
            valueString = tmList_F.get((int)((value - WHEEL_TARGET_MIN_VALUE)/WHEEL_TARGET_VALUE_INTERVAL));
        }else {
            if (value == (int)value){
                valueString = String.format("%.0f", value);
            }
            else {
                valueString = String.valueOf(value);
            }
        }

        return valueString;
    }

    private void showActionSheet(View view) {
        if (dialog == null) {
            dialog = new Dialog(view.getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel_2);
            dialog.setOnDismissListener(dialogOnDismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }
        // Lets the listener call setCurrentValues before the wheels are built, so they open on the
        // latest range.
        if (mResult != null) {
            mResult.onUpdateCurrentValue(tmWheelBtn);
        }

        // Clearing the adapters makes initPicker2 find no previous right-wheel choice and fall
        // back to mCurrentMaxValue rather than the choice from the last opening.
        if (mPicker != null && mPicker2 != null) {
            mPicker.setViewAdapter(null);
            mPicker2.setViewAdapter(null);
        }


        initPicker();

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    private void initPicker(){
        // The value lists are rebuilt on every opening. The left wheel shows every entry but the
        // last, so at least the last entry remains for the maximum wheel.
        mPicker = (WheelView) dialog.findViewById(R.id.wv_1);
        mPicker.setCenterRectText(getContext().getResources().getString(R.string.min), (int)getTextSize());

        initValueList();
        List<String> targetList = mIsUnit_F ? tmList_F : tmList_C;
        TMAdapter adapter1 = newWheelPicker(targetList, 0.0f,true);

        mPicker.setViewAdapter(adapter1);
        mPicker.setVisibleItems(5);
        mPicker.setCurrentItem(0);

        if (adapter1.getItemsCount() > 0) {

            // The position counts steps from the range start, and the small addend absorbs float
            // error before truncation: 36.5 gives (36.5 − 14.0 + 0.09) / 0.1 = 225.9, index 225,
            // the "36.5" entry. A value below the range leaves the wheel at 0.
            if (mCurrentMinValue >= mTargetMinValue) {
                if (!mIsUnit_F) {
                    int minIndex = (int)((mCurrentMinValue - mTargetMinValue + 0.09f) / mTargetValueInterval);
                    if (mPicker.getCurrentItem() != minIndex) {
                        mPicker.setCurrentItem(minIndex);
                    }
                } else {
                    // With a step of 1, the addend 0.9 lets a value just under a whole degree,
                    // such as 97.95 against a first entry of 90, land on index 8 rather than 7.
                    int minIndex = (int)((mCurrentMinValue - mTargetMinValue + 0.9f) / mTargetValueInterval);
                    if (mPicker.getCurrentItem() != minIndex) {
                        mPicker.setCurrentItem(minIndex);
                    }
                }
            }
            int currentPosition = mPicker.getCurrentItem();
            double currentValue = mIsUnit_F ? MathUtils.convertStringToValue(tmList_F.get(currentPosition)) : MathUtils.convertStringToValue(tmList_C.get(currentPosition));
            // The right wheel is built from the value now under the left wheel, not from
            // mCurrentMinValue, so its first entry is one step above the shown minimum.
            initPicker2(currentValue);
        }

        // The dialog and its wheels are reused, so listeners are attached only the first time to
        // avoid duplicate callbacks.
        if (mPicker.getClickingListeners().size() <= 0) {
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
            mPicker.addScrollingListener(mPickerOnWheelScrollListener);
        }
    }


    private void initPicker2(double minSelected) {
        mPicker2 = (WheelView) dialog.findViewById(R.id.wv_2);
        mPicker2.setCenterRectText(getContext().getResources().getString(R.string.max), (int)getTextSize());

        // The right wheel's current choice is kept across rebuilds caused by scrolling the left
        // wheel; with no adapter yet, the opening maximum is used.
        TMAdapter oldAdapter = (TMAdapter)mPicker2.getViewAdapter();
        double maxOfOldSelect = mCurrentMaxValue;
        if (oldAdapter != null) {
            maxOfOldSelect = MathUtils.convertStringToValue(oldAdapter.getItemText(mPicker2.getCurrentItem()).toString());
        }

        List<String> targetList = mIsUnit_F ? tmList_F : tmList_C;
        TMAdapter adapter2 = newWheelPicker(targetList, minSelected, false);
        mPicker2.setViewAdapter(adapter2);
        mPicker2.setVisibleItems(5);
        mPicker2.setCurrentItem(0);

        if (adapter2.getItemsCount() > 0) {
            // The kept maximum is realigned by counting steps from the new first entry; if it is
            // now below that entry, the wheel stays at 0. E.g. first entry 36.6 and kept maximum
            // 37.5 give (37.5 − 36.6 + 0.09) / 0.1 = 9.9, index 9, the "37.5" entry.
            if ((maxOfOldSelect >= MathUtils.convertStringToValue(adapter2.getItemText(0).toString()))) {
                if (!mIsUnit_F) {
                    int maxIndex = (int)((maxOfOldSelect - MathUtils.convertStringToValue(adapter2.getItemText(0).toString()) + 0.09f) / mTargetValueInterval);
                    mPicker2.setCurrentItem(maxIndex);
                } else {
                    int maxIndex = (int)((maxOfOldSelect - MathUtils.convertStringToValue(adapter2.getItemText(0).toString()) + 0.9f) / mTargetValueInterval);
                    mPicker2.setCurrentItem(maxIndex);
                }
            }
        }

        if (mPicker2.getClickingListeners().size() <= 0) {
            mPicker2.addClickingListener(mPickerOnWheelClickedListener);
            mPicker2.addScrollingListener(mPickerOnWheelScrollListener);
        }
    }

    // Builds the list of entries after the given minimum; the left wheel leaves out the last entry
    private TMAdapter newWheelPicker(List<String> source, double min, boolean isLeft) {
        // The min of 0.0 passed for the left wheel skips the lookup and starts at index 0; a min
        // missing from the list also gives indexOf −1 and a start at 0. The formats match
        // initValueList so the label is found: a min of 36.5 starts the list at "36.6".
        List<String> targetList = new ArrayList<String>();
        int indexStart = -1;
        int indexEnd = source.size();
        if (min > 0) {
            String selected = MathUtils.convertValueToString(min, mIsUnit_F ? "###" : "#0.0");
            indexStart = source.indexOf(selected);
        }

        if(isLeft){
            indexEnd --;
        }
        for (int i = indexStart + 1; i < indexEnd; i ++) {
            targetList.add(source.get(i));
        }
        return new TMAdapter(getContext(), targetList);
    }



    private void initValueList() {
        tmList_C = new ArrayList<String>();
        tmList_F = new ArrayList<String>();
        tmList_F2 = new ArrayList<String>();

        String lastFahrenheitText = "";
        // The loop adds 0.1 as a float repeatedly, so the values drift slightly; formatting to one
        // decimal keeps labels such as "36.5". Entry i stands for 14.0 + 0.1 · i.
        for (float f = WHEEL_TARGET_MIN_VALUE; f <= WHEEL_TARGET_MAX_VALUE; f += WHEEL_TARGET_VALUE_INTERVAL) {
            tmList_C.add(MathUtils.convertValueToString(f, "#0.0"));

            String fahrenheitText = MathUtils.convertValueToString(MedicalRecordUtils.convertCelsiusToFahrenheit(f), "###");
            tmList_F2.add(fahrenheitText);
            // Neighbouring Celsius steps often round to the same whole Fahrenheit degree; only the
            // first of each run goes into the displayed list, while tmList_F2 keeps every repeat
            // for index alignment.
            if(!lastFahrenheitText.equals(fahrenheitText)){
                tmList_F.add(MathUtils.convertValueToString(MedicalRecordUtils.convertCelsiusToFahrenheit(f), "###"));
            }
            lastFahrenheitText = fahrenheitText;
        }
    }


    private class TMAdapter extends AbstractWheelTextAdapter {

        private List<String> mValues;

        public TMAdapter(Context context, List<String> tmList) {
            super(context, R.layout.note_wheel_widget_item, 0);
            mValues = tmList;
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

        public int indexOf(String s) {
            return mValues.indexOf(s);
        }
    }


    /**
     * onUpdateCurrentValue is called before each opening; onResult receives the range in both
     * units after a changed pick, and all zeros on every dismissal.
     */
    public interface ResultListener {

        void onUpdateCurrentValue(TMWheelButton tmWheelBtn);

        void onResult(TMWheelButton tmWheelBtn, float minCelsius, float maxCelsius, int minFahrenheit,int maxFahrenheit);
    }


}
