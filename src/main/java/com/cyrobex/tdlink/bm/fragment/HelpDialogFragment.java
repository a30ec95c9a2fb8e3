/*
 * Dialog that shows a help layout chosen by the caller and closes on a tap anywhere on its root
 * view. The layout id travels in the arguments bundle, so it survives recreation. The optional
 * listener is kept in a field and is called when the dialog stops.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bm.R;

/**
 * 弹窗界面的帮助界面
 */

public class HelpDialogFragment extends DialogFragment {

    /**
     * Called from onStop, which also runs when the host goes to the background, not only on
     * dismissal.
     */
    public interface onFinishListener {
        void onFinished();
    }

    private RelativeLayout mHelp;

    private int mLayoutResId;
    private onFinishListener mHandler;

    /**
     * Without a listener the dialog just closes on a tap; the layout id is stored under
     * HELP_DRAWABLE_ID, which onCreateView reads back.
     */
    public static HelpDialogFragment newInstance(int layoutId) {
        HelpDialogFragment help = new HelpDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HELP_DRAWABLE_ID", layoutId);
        help.setArguments(bundle);

        return help;
    }

    public static HelpDialogFragment newInstance(onFinishListener handler, int layoutId) {
        HelpDialogFragment help = new HelpDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HELP_DRAWABLE_ID", layoutId);
        help.setArguments(bundle);
        // The listener is not in the bundle, so a recreated dialog has no listener and onStop then
        // calls nothing.
        help.mHandler = handler;

        return help;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_HelpDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        mLayoutResId = bundle.getInt("HELP_DRAWABLE_ID");
        // The layout must contain a RelativeLayout with id help_root, or findViews fails on the
        // cast or setListeners fails on a null view.
        View fragmentView = inflater.inflate(mLayoutResId, container, false);
        findViews(fragmentView);
        setListeners();

        return fragmentView;
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is null when the dialog was built by the one-argument newInstance or has
        // been recreated.
        if (mHandler != null) {
            mHandler.onFinished();
        }
    }

    private void findViews(View fragmentView) {
        mHelp = (RelativeLayout) fragmentView.findViewById(R.id.help_root);
    }

    private void setListeners() {
        mHelp.setOnClickListener(mHelpOnClickListener);
    }

    private View.OnClickListener mHelpOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismissing stops the dialog, and onStop is where the listener gets its call.
            dismiss();
        }
    };
}
