/*
 * Shows an EditText that can't take focus; tapping it opens a bottom sheet wheel with two
 * localized entries, male then female. Each opening first lets the ResultListener supply the
 * current gender through setCurrentValues, then rebuilds the wheel and preselects the matching
 * entry. Picking a different entry reports its text to the listener.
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

public class WBGender extends EditText {
    private ResultListener mResult;
    private Dialog dialog;
    /**
     * The text of the current gender. It is compared exactly with the localized entries, so it
     * must hold the same string as R.string.male or R.string.female to match.
     */
    private String oldValue;
    private WheelView mPicker;
    /**
     * GenderAdapter reads its rows from this field, not from its constructor argument. initPicker
     * replaces the field on every opening.
     */
    private List<String> list;
    private WBGender genderWheelBtn;


    public WBGender(Context context) {
        super(context);
        init();
    }

    public WBGender(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WBGender(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With focus disabled, a tap never opens the keyboard and goes straight to the click
        // listener.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(mOnClickListener);
        genderWheelBtn = this;
    }

    public void setOnResultListener(ResultListener result) {
        mResult = result;
    }

    public void DismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void setCurrentValues(String gender) {
        oldValue= gender;
    }

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {

                String sGender = ((GenderAdapter) wheel.getViewAdapter()).getItemText(itemIndex).toString();

                // Picking the value already held sends no result, but the sheet still closes.
                if (!sGender.equals(oldValue)) {

                    if (mResult != null)
                        mResult.onResult(genderWheelBtn, sGender);
                }

                dialog.dismiss();
            }
        }
    };

    private DialogInterface.OnDismissListener dialogOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every dismiss, including after a pick. A chosen value is always followed by
            // onResult(genderWheelBtn, "").
            if(mResult!=null){
                mResult.onResult(genderWheelBtn,"");
            }
        }
    };

    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showActionSheet(v);
        }
    };

    private void showActionSheet(View view) {
        if (dialog == null) {
            // The dialog is built from the tapped view's context once, then reused for every later
            // tap.
            dialog = new Dialog(view.getContext(),
                    R.style.Theme_ActionSheet);

            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setOnDismissListener(dialogOnDismissListener);
            dialog.setCanceledOnTouchOutside(true);
        }


        // This runs before initPicker so the listener can call setCurrentValues, and the
        // preselection uses the fresh value.
        if (mResult != null) {
            mResult.onUpdateCurrentValue(genderWheelBtn);
        }

        // Detaches the previous adapter before initPicker installs a new one built from a fresh
        // list.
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
        list=new ArrayList<>();

        list.add(getContext().getString(R.string.male));
        list.add(getContext().getString(R.string.female));


        GenderAdapter adapter = new GenderAdapter(getContext(), list);

        mPicker.setViewAdapter(adapter);
        mPicker.setVisibleItems(5);

        // Row 0 is set first, then the row whose text equals oldValue. With rows male and female,
        // the female string gives row 1.
        mPicker.setCurrentItem(0);
        mPicker.setCurrentItem(list.indexOf(oldValue));

        // The wheel lives in the reused dialog, so the click listener is attached only on the
        // first opening.
        if (mPicker.getClickingListeners().size() <= 0)
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
    }

    private class GenderAdapter extends AbstractWheelTextAdapter {

        public GenderAdapter(Context context, List<String> value) {
            super(context, R.layout.note_wheel_widget_item, NO_RESOURCE);
            setItemTextResource(R.id.tv_content);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            return super.getItem(index, convertView, parent);
        }

        @Override
        public int getItemsCount() {
            // Counts the enclosing view's list, so the adapter always reflects the latest list
            // built by initPicker.
            return list.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return list.get(index);
        }

        public int indexOf(String sGender) {
            return list.indexOf(sGender);
        }
    }

    public interface ResultListener {
        void onUpdateCurrentValue(WBGender genderWheelBtn);

        void onResult(WBGender genderWheelBtn, String value);
    }
}
