/*
 * A non-cancelable, frameless dialog that shows only a progress bar styled like the import
 * progress bar. It takes no arguments, and since the user cannot close it, whoever shows it must
 * also dismiss it.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrobex.tdlink.bm.R;

public class ProcessDialogFragment extends NoFrameDialogFragmentBase {
    public static ProcessDialogFragment newInstance()
    {
        return new ProcessDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and taps outside do not close it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.process_dialog, container, false);
        ProgressBar pb = (ProgressBar)v.findViewById(R.id.progress_bar);

        //设置进度条对话的样式
        pb.setIndeterminate(false);
        // The same drawable is used for both modes; the determinate one applies.
        pb.setProgressDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.progress, null));
        pb.setIndeterminateDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.progress, null));
        pb.setMinimumHeight(20);

        return v;
    }
}
