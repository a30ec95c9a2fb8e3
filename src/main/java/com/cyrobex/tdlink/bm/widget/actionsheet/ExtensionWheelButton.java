/*
 * Turns a read-only text field into a button that opens a bottom-anchored dialog with a wheel of
 * labels from the extension_list string array, and reports the clicked entry by position. On
 * click, showActionSheet builds the dialog once and calls onUpdateCurrentValue so the listener can
 * set the current index. initPicker then rebuilds the labels and adapter and moves the wheel to
 * that index. A click on a different entry reports its index, any in-range click dismisses the
 * dialog, and every dismissal reports -1. Positions, not label text, tie the wheel to the caller.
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
import com.cyrobex.tdlink.bm.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.bm.widget.wheel.WheelView;
import com.cyrobex.tdlink.bm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExtensionWheelButton extends EditText {
    private List<String> extensionList;

    private Dialog dialog;
    private WheelView mPicker;
    private ResultListener mResult;
    /**
     * Position the caller marks as current: the wheel opens on it, and a click on the same
     * position reports nothing.
     */
    private int mCurrentIndex;
    /**
     * Points at this button so the anonymous listeners can hand it to ResultListener.
     */
    private ExtensionWheelButton extensionWheelBtn;

    public ExtensionWheelButton(Context context) {
        super(context);

        // Focus is turned off in every constructor so a tap reaches the click listener instead of
        // starting text editing.
        setFocusable(false);
        setFocusableInTouchMode(false);

        setOnClickListener(mOnClickListener);

        extensionWheelBtn = this;
    }

    public ExtensionWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(false);
        setFocusableInTouchMode(false);

        setOnClickListener(mOnClickListener);

        extensionWheelBtn = this;
    }

    public ExtensionWheelButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        setFocusable(false);
        setFocusableInTouchMode(false);

        setOnClickListener(mOnClickListener);

        extensionWheelBtn = this;
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Indices at or past the item count are ignored and leave the dialog open.
            if (itemIndex < wheel.getViewAdapter()
                    .getItemsCount()){

                // Compares positions only, so two identical labels in the array are still told
                // apart.
                boolean valueChanged = itemIndex != mCurrentIndex;
                if (valueChanged) {
                    if (mResult != null) {
                        mResult.onResult(extensionWheelBtn, itemIndex);
                    }
                }

                // Any in-range click ends here, and dismissal fires dialogOnDismissListener, so a
                // reported index is followed by -1.
                dialog.dismiss();
            }
        }
    };

    public void setOnResultListener(ExtensionWheelButton.ResultListener result) {
        this.mResult = result;
    }

    public void DismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    /**
     * onResult gets the clicked index, or -1 on each dismissal. onUpdateCurrentValue runs on each
     * opening before the wheel is built, so it can call setCurrentValues.
     */
    public interface ResultListener {
        public void onResult(ExtensionWheelButton extensionWheelButton, int index);

        public void onUpdateCurrentValue(ExtensionWheelButton extensionWheelButton);
    }

    /**
     * Only stores the index; it takes effect at the next opening, when initPicker runs.
     */
    public void setCurrentValues(int currentIndex) {
        this.mCurrentIndex = currentIndex;
    }

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mResult != null) {
                // -1 is reported whenever the dialog is dismissed
                mResult.onResult(extensionWheelBtn, -1);
            }
        }
    };

    /**
     * The dialog is built once and reused. The listener refresh comes before initPicker so a new
     * index is applied, and gravity and full-width layout are set on the window after show.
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
            mResult.onUpdateCurrentValue(extensionWheelBtn);
        }

        // Detaches the old adapter before a fresh one is built from the reloaded labels.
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
        ExtensionAdapter wheelAdapter = newWheelPicker(extensionList);

        // bind adapters to widget
        mPicker.setViewAdapter(wheelAdapter);
        mPicker.setVisibleItems(5);

        mPicker.setCurrentItem(0);

        // initialize selection
        if(wheelAdapter.getItemsCount() > 0) {
            // The stored index is passed to the wheel as is, so index 2 selects the third label in
            // array order.
            mPicker.setCurrentItem(mCurrentIndex);
        }

        // add listener
        if(mPicker.getClickingListeners().size() <= 0) {
            // The wheel is reused across openings, so the listener is added only while none is
            // attached; otherwise one click would report once per opening.
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
        }
    }

    /**
     * Wraps the given list itself rather than a copy.
     */
    private ExtensionWheelButton.ExtensionAdapter newWheelPicker(List<String> pickerList) {
        return new ExtensionWheelButton.ExtensionAdapter(this.getContext(), pickerList);
    }

    private class ExtensionAdapter extends AbstractWheelTextAdapter {

        private List<String> mValues = new ArrayList<>();

        public ExtensionAdapter(Context context, List<String> values) {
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
    }

    /**
     * Copies the resource array into a new list on each opening in array order, so reported
     * indices match positions in extension_list.
     */
    private void initValueList() {
        extensionList = new ArrayList<String>();
        String[] extensionTypes = getContext().getResources().getStringArray(R.array.extension_list);
        for(int index = 0, size = extensionTypes.length ; index < size ; index++){
            extensionList.add(extensionTypes[index]);
        }
    }
}
