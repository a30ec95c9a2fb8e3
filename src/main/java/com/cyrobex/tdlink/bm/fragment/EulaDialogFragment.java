/*
 * Full-screen dialog that shows a license agreement from app assets in a WebView and reports
 * agreement through onResult. onCreateView picks the asset folder from the device locale, falls
 * back to the English file when the localized one is absent, and then loads the page. Links inside
 * the page open in an outside app, and the OK button calls the handler only when the agree box is
 * checked.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.cyrobex.tdlink.bm.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 协议界面
 */
public class EulaDialogFragment extends FullScreenDialogFragmentBase {
    private CheckBox mCbAgree;
    private Button mBtnOk;
    private WebView mWvEula;

    private onResult mHandler;
    private String mEulaPath;

    /**
     * The handler is held in a field, not in the arguments bundle, so it is lost if the system
     * recreates the fragment.
     */
    public static EulaDialogFragment newInstance(onResult handler) {
        EulaDialogFragment fragment = new EulaDialogFragment();
        fragment.mHandler = handler;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(R.layout.eula_dialog, container, false);

        findViews(fragmentView);

        setListeners();

        final String websiteLanguage = getWebSiteLanguageCode(getResources().getConfiguration().locale);
        try {
            // Index 0 is the localized file and index 1 the English fallback; getRealUrl relies on
            // that order.
            URL[] url = {new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", websiteLanguage)),
                    new URL(String.format("file:///android_asset/EULA/%1$s/eula.html", getWebSiteLanguageCode(Locale.ENGLISH)))};
            mEulaPath = getRealUrl(url);
            setContent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void findViews(View fragmentView) {
        mCbAgree = (CheckBox) fragmentView.findViewById(R.id.cb_agree);
        mBtnOk = (Button) fragmentView.findViewById(R.id.btn_ok);
        mWvEula = (WebView) fragmentView.findViewById(R.id.wv_eula);
    }

    private void setListeners() {
        mBtnOk.setOnClickListener(mOnClickListener);
    }

    /**
     * A null locale gives en; any locale whose country is TW maps to zh_TW whatever its language,
     * and de_DE, for example, gives de.
     */
    private String getWebSiteLanguageCode(Locale l) {
        String code = Locale.US.getLanguage();

        if (l != null) {
            if (l.getCountry().equals(Locale.TAIWAN.getCountry())) {
                code = Locale.TAIWAN.toString();
            } else {
                code = l.getLanguage();
            }
        }
        return code;
    }

    /**
     * Returns the localized asset URL if that file exists, otherwise the fallback URL.
     */
    private String getRealUrl(URL[] urls) {
        String result = "";
        try {
            String lang = urls[0].toString();
            // Drops everything up to and including android_asset/ (14 characters), leaving a
            // relative asset path such as EULA/fr/eula.html.
            lang = lang.substring(lang.indexOf("android_asset/") + 14);
            // Splits that path into the file name eula.html and the folder EULA/fr, and the folder
            // is what gets listed next.
            String fileName = lang.substring(lang.lastIndexOf("/") + 1);
            String path = lang.substring(0, lang.length() - fileName.length() - 1);

            List<String> fileNames = Arrays.asList(getResources().getAssets().list(path));

            // Only the localized URL is checked for existence; the English fallback is returned
            // without a check.
            if (fileNames.contains(fileName)) {
                result = urls[0].toString();
            } else {
                result = urls[1].toString();
            }
        } catch (IOException e) {
            result = "";
        }

        return result;
    }

    private void setContent() {
        final WebSettings ws = mWvEula.getSettings();
        // Script is enabled for the agreement page, while link navigation is still sent elsewhere
        // by the client below.
        ws.setJavaScriptEnabled(true);
        mWvEula.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent gotoLinkIntent = new Intent();
                gotoLinkIntent.setAction(Intent.ACTION_VIEW);
                gotoLinkIntent.setData(Uri.parse(url));
                startActivity(gotoLinkIntent);
                return true;
            }
        });

        mWvEula.loadUrl(mEulaPath);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok: {
                    // With the box unchecked the button does nothing, so the handler only ever
                    // receives true.
                    if (mCbAgree.isChecked() == true) {
                        mHandler.onFinish(EulaDialogFragment.this, mCbAgree.isChecked());
                    }
                    break;
                }
            }
        }
    };

    /**
     * The dialog does not close itself, so an implementation has to dismiss the dialog it is
     * passed.
     */
    public interface onResult {
        void onFinish(DialogFragment dialogFragment, boolean bAgree);
    }
}
