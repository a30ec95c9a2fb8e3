/*
 * Image button that, when tapped, opens a bottom-anchored dialog holding one wheel with two text
 * entries, email and cancel, and reports the tapped entry to a registered listener. The dialog,
 * its wheel adapter and its click listener are created on the first tap and reused afterwards, so
 * later taps only reset the selection to the first entry. Clicking an entry maps its position to a
 * result value and then dismisses the dialog.
 */
package com.cyrobex.tdlink.bm.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.constant.TDLinkEnum;
import com.cyrobex.tdlink.bm.widget.wheel.OnWheelClickedListener;
import com.cyrobex.tdlink.bm.widget.wheel.WheelView;
import com.cyrobex.tdlink.bm.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareButton2 extends ImageButton {
    /**
     * Receives the tap result; it may stay null, and then a tap on an entry only closes the
     * dialog.
     */
    private ResultListener mResult;
    private WheelView mPicker;
    private Dialog dialog;
    /**
     * Holds this button so the anonymous listeners below can pass it to the result callback.
     */
    private ShareButton2 shareBtn;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showActionSheet(view);
        }
    };

    private OnWheelClickedListener mPickerOnWheelClickedListener = new OnWheelClickedListener() {

        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            // Positions at or beyond the item count are ignored, so such a click neither reports
            // nor closes the sheet. Position 0 is the email entry and 1 the cancel entry, matching
            // the order in which initPicker fills the list.
            if (itemIndex < wheel.getViewAdapter().getItemsCount()) {
                if (mResult != null) {
                    switch (itemIndex) {
                        case 0:
                            mResult.onResult(shareBtn, TDLinkEnum.ShareBtnResult.Email);
                            break;
                        case 1:
                            mResult.onResult(shareBtn, TDLinkEnum.ShareBtnResult.Cancel);
                            break;
                    }
                }
                // The sheet closes after a valid click even when no listener is set.
                dialog.dismiss();
            }
        }
    };

    /**
     * Does nothing before the first tap, because the dialog is only created in showActionSheet.
     */
    public void DismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    public ShareButton2(Context context) {
        super(context);
        setOnClickListener(mOnClickListener);
        shareBtn = this;
    }

    public ShareButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(mOnClickListener);
        shareBtn = this;
    }

    public ShareButton2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(mOnClickListener);
        shareBtn = this;
    }

    public void setOnResultListener(
        ResultListener l) {
        mResult = l;
    }


    /**
     * The dialog is built on the first call only; later calls reuse it, so its content view and
     * the wheel inside it persist between taps.
     */
    private void showActionSheet(View view) {
        if (dialog == null) {
            dialog = new Dialog(getContext(), R.style.Theme_ActionSheet);
            dialog.setContentView(R.layout.actionsheet_wheel);
            dialog.setCanceledOnTouchOutside(true);
        }

        // Must run after the dialog exists, since initPicker looks the wheel up inside the
        // dialog's content view.
        initPicker();

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.DialogGrowBottom;
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initPicker(){
        List<String> sList = new ArrayList<>();
        sList.add(getContext().getResources().getString(R.string.actionsheet_email));
        sList.add(getContext().getResources().getString(R.string.cancel));

        // The wheel is looked up on every call, but an adapter is created only when the wheel has
        // none, so the list built above is used only on the first call.
        mPicker = (WheelView)dialog.findViewById(R.id.wv);

        ListAdapter adapter = (ListAdapter) mPicker.getViewAdapter();
        if (adapter == null) {
            adapter = new ListAdapter(getContext(), sList);
            mPicker.setViewAdapter(adapter);
            mPicker.setVisibility(VISIBLE);
        }

        // Resets the selection to the email entry each time the sheet opens.
        if (adapter.getItemsCount() > 0) {
            mPicker.setCurrentItem(0);
        }

        // The click listener is registered once; because the dialog and wheel are reused, adding
        // it on every tap would report each click several times.
        if (mPicker.getClickingListeners().size() <= 0) {
            mPicker.addClickingListener(mPickerOnWheelClickedListener);
        }
    }

    /**
     * Wheel adapter exposing a fixed list of strings as text rows in the shared item layout.
     */
    private class ListAdapter extends AbstractWheelTextAdapter{

        private List<String> mValues;

        public ListAdapter(Context context, List<String> sList) {
            super(context, R.layout.note_wheel_widget_item, 0);
            this.mValues = sList;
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

    public interface ResultListener {
        void onResult(ShareButton2 shareBtn, TDLinkEnum.ShareBtnResult result);
    }


}
