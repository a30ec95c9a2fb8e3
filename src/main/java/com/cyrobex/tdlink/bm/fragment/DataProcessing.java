/*
 * Full-screen progress dialog showing a progress bar and an optional message. newInstance stores
 * the message, onCreateView inflates the layout and init applies it, and updateMsg changes the
 * text later.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.R;

/**
 * 正在处理数据弹窗界面
 */
public class DataProcessing extends FullScreenDialogFragmentBase2 {
    public static final String TAG = DataProcessing.class.getSimpleName();

    private ProgressBar mPb;
    private TextView mTvDesc;
    private String msg;
    public String tag = null;

    /**
     * Fields are set directly rather than through arguments, so a dialog the system recreates
     * after a restore has a null message and keeps the layout's own text.
     */
    public static DataProcessing newInstance(String msg, String tag) {
        DataProcessing dataProcessing = new DataProcessing();
        dataProcessing.msg = msg;
        dataProcessing.tag = tag;
        return dataProcessing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.data_processing, container, false);

        findViews(fragmentView);

        init();

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void findViews(View fragmentView) {
        mPb = (ProgressBar) fragmentView.findViewById(R.id.pb);
        mTvDesc = (TextView) fragmentView.findViewById(R.id.tv_desc);
    }

    private void init() {
        // A null or empty message leaves the layout's own text in place.
        if(!TextUtils.isEmpty(msg)) {
            mTvDesc.setText(msg);
        }
        // The same drawable is set for both determinate and indeterminate modes, so the bar looks
        // alike in either.
        mPb.setIndeterminate(false);
        mPb.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        mPb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
        mPb.setMinimumHeight(20);
        mPb.setVisibility(View.VISIBLE);
    }

    /**
     * Call only after onCreateView, because mTvDesc is null until the view exists; an empty msg is
     * stored but leaves the shown text unchanged.
     */
    public void updateMsg(String msg) {
        this.msg = msg;
        if(!TextUtils.isEmpty(msg)) {
            mTvDesc.setText(msg);
        }
    }
}
