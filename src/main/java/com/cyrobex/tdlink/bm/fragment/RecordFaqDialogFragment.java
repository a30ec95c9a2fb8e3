/*
 * Shows a title-less help dialog from the main_faq layout, and tapping its recordView_Faq area
 * dismisses it. An optional onFinishListener passed to newInstance is called from onStop, so it
 * runs when the dialog closes and also whenever the host stops.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bm.R;

public class RecordFaqDialogFragment extends DialogFragment {
	private RelativeLayout mHelp;
	/**
	 * Set only by the one-argument newInstance; with the no-argument factory it stays null and
	 * onStop notifies nobody.
	 */
	private onFinishListener mHandler;

	public static RecordFaqDialogFragment newInstance() {
		return new RecordFaqDialogFragment();
	}

	public static RecordFaqDialogFragment newInstance(onFinishListener handler) {
		RecordFaqDialogFragment fragment = new RecordFaqDialogFragment();
		fragment.mHandler = handler;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style and theme must be set in onCreate, before the dialog is built, or they have no
		// effect.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_HelpDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.main_faq, container, false);
		// findViews must run first, because setListeners reads mHelp.
		findViews(view);
		setListeners();
		return view;
	}

	private View.OnClickListener mHelpOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RecordFaqDialogFragment.this.dismiss();
		}
	};

	private void findViews(View v) {
		mHelp = (RelativeLayout) v.findViewById(R.id.recordView_Faq);
	}

	public interface onFinishListener {
		public void onFinished();
	}

	private void setListeners() {
		mHelp.setOnClickListener(mHelpOnClickListener);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStop also runs when the host goes to the background, so onFinished can fire more than
		// once and without a dismissal.
		if (mHandler != null)
			mHandler.onFinished();
	}

}
