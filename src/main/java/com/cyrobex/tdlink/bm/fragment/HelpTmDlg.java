package com.cyrobex.tdlink.bm.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bm.R;

import java.util.Locale;

/**
 * Help overlay whose background image depends on the locale's country; a tap anywhere on it closes
 * it through the handler.
 */
public class HelpTmDlg extends DialogFragment {
    private EulaDialogFragment.onResult mHandler;
    /**
     * The handler is kept only in this instance's field, not in the arguments; a recreated
     * instance without it closes in onCreate.
     */
    public static HelpTmDlg newInstance(EulaDialogFragment.onResult handler)
    {
        HelpTmDlg d = new HelpTmDlg();
        d.mHandler = handler;
        return d;
    }

    private RelativeLayout mRlRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_HelpDialog);
        // Recreated by the system after a restore, the handler newInstance set is gone; the
        // dialog is closed instead of crashing on the tap.
        if (mHandler == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.help_tm, container, false);

        findViews(v);
        setListeners();

        Configuration conf = getResources().getConfiguration();
        String country = conf.locale.getCountry();
        // English background unless the locale is Taiwan
        int id = R.drawable.faq2_en;
        // Only the country code is compared, so any locale whose country is not Taiwan gets the
        // English image, whatever its language.
        if (country.equals(Locale.TAIWAN.getCountry()))
            id = R.drawable.faq2;
        mRlRoot.setBackgroundResource(id);

        return v;
    }

    private void findViews(View v) {
        mRlRoot = (RelativeLayout) v.findViewById(R.id.rl_root);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            mHandler.onFinish(HelpTmDlg.this, true);
        }
    };

    private void setListeners() {
        mRlRoot.setOnClickListener(mOnClickListener);
    }
}
