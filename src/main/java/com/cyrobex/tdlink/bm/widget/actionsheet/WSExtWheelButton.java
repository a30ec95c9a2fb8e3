/*
 * Shows an EditText that can't take focus; tapping it opens a bottom sheet wheel of eleven labels,
 * P0 to P10, and reports the tapped row's index. The dialog is built once and reused. Each opening
 * asks the ResultListener for the current index through onUpdateCurrentValue, rebuilds the label
 * list and adapter, and preselects that index. Picking a different row reports its index. Every
 * dismissal, including the one after a pick, then reports -1, so the listener sees the index
 * followed by -1.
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

public class WSExtWheelButton extends EditText {

    private ResultListener mResult;
    private Dialog dialog;
    private WheelView mPicker;
    private WSExtWheelButton extensionWheelBtn;
    /**
     * The index of the current label. setCurrentValues sets it, and it is compared with the picked
     * row so no result is sent when nothing changes.
     */
    private int mCurrentIndex;
    private List<String> extensionList;

    public WSExtWheelButton(Context context) {
        super(context);
        // All three constructors repeat the same setup. Focus is turned off so taps reach the
        // click listener, and a self reference is kept for the anonymous listeners to pass back.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        extensionWheelBtn = this;
    }

    public WSExtWheelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        extensionWheelBtn = this;
    }

    public WSExtWheelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        extensionWheelBtn = this;
    }

    public void setOnResultListener(ResultListener result) {
        mResult = result;
    }

    public void DismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void setCurrentValues(int currentIndex) {
        mCurrentIndex = currentIndex;
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                // Choosing the current row again sends no index, but the sheet still closes.
                if (itemIndex != mCurrentIndex) {
                    if (mResult != null)
                        mResult.onResult(extensionWheelBtn, itemIndex);
                }
                dialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mResult != null) {
                // -1 marks a dismissal rather than a row. It is sent after every close, including
                // one that follows a pick.
                mResult.onResult(extensionWheelBtn, -1);
            }
        }
    };

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v){
            showActionSheet(v);
        }
    };

    private void showActionSheet(View view) {
        if (dialog == null) {
            dialog = new Dialog(view.getContext(),
                    R.style.Theme_ActionSheet);

            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dialogOnDismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }


        // This runs before initPicker so the listener can update mCurrentIndex through
        // setCurrentValues before the wheel is positioned.
        if (mResult != null) {
            mResult.onUpdateCurrentValue(extensionWheelBtn);
        }

        // Clears the adapter from the previous opening; initPicker then sets a new one.
        if(mPicker!=null) {
            mPicker.setViewAdapter(null);
        }

            initPicker();


        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initPicker() {
        mPicker = (WheelView) dialog.findViewById(R.id.wv);

        mPicker.setTextAlign(TDLinkEnum.Alignment.Center);
        initValueList();

        ExtensionAdapter adapter = newWheelPicker(extensionList);

        mPicker.setViewAdapter(adapter);
        mPicker.setVisibleItems(5);
        // Row 0 is selected first, then mCurrentIndex whenever the adapter has rows. With eleven
        // labels, that happens on every opening.
        mPicker.setCurrentItem(0);
        if (adapter.getItemsCount() > 0) {
            mPicker.setCurrentItem(mCurrentIndex);
        }

        // The wheel belongs to the reused dialog, so the listener is attached once.
        if (mPicker.getClickingListeners().size() <= 0)
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
    }

    private ExtensionAdapter newWheelPicker(List<String> values) {
        return new ExtensionAdapter(getContext(), values);
    }

    private void initValueList() {
        extensionList = new ArrayList<>();

        // Builds the labels from the loop index: i = 0 gives P0 and i = 10 gives P10. That makes
        // eleven rows, each index equal to its number.
        for (int i = 0; i < 11; i++) {
            extensionList.add(String.format("P%d", i));
        }
    }

    private class ExtensionAdapter extends AbstractWheelTextAdapter {

        private List<String> mValues;

        public ExtensionAdapter(Context context, List<String> values) {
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
        void onUpdateCurrentValue(WSExtWheelButton wheelButton);

        void onResult(WSExtWheelButton wheelButton, int position);
    }
}
