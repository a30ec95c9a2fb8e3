/*
 * Full-screen, non-cancelable dialog fragment that shows a progress bar and a description while
 * work is running. onCreateView inflates the layout and gives the root view focus so its key
 * listener receives keys. It also styles the bar with the progress drawable for both determinate
 * and indeterminate modes.
 */
package com.cyrobex.tdlink.bm.view;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.fragment.FullScreenDialogFragmentBase;

public class Loading extends FullScreenDialogFragmentBase {
    @SuppressWarnings("unused")
    private static final String TAG = Loading.class.getSimpleName();
    private ProgressBar mProgress;
    private TextView mProcessDescription;
    private RelativeLayout mRootView;

    public Loading() {
    }

    public static Loading newInstance() {
        return new Loading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close it; the host must dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class result is ignored; this fragment's own layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.import_record, container, false);

        findViews(view);
        setViews();
        setListeners();

        // Determinate mode, so the bar shows a progress value instead of spinning.
        mProgress.setIndeterminate(false);
        mProgress.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
        mProgress.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));
        // Minimum height in pixels.
        mProgress.setMinimumHeight(20);

        return view;
    }

    private void findViews(View view) {
        mProgress = (ProgressBar) view.findViewById(R.id.pb_import);
        mProcessDescription = (TextView) view.findViewById(R.id.tv_process_description);
        mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);

    }

    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }
    
    // Consumes every key except HOME and POWER
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_POWER;
        }
    };

    private void setViews() {
        // An OnKeyListener gets keys only while its view has focus; being focusable in touch mode
        // lets requestFocus succeed even while the user is touching the screen.
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mProgress.setVisibility(View.VISIBLE);
        mProcessDescription.setVisibility(View.VISIBLE);
    }
}
