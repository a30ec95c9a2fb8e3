/*
 * Full-screen dialog that collects an account name and an email for password recovery and passes
 * them to a ForgetPassHandler. The fields are prefilled from saved TEMP_USERNAME and TEMP_EMAIL
 * values, and each edit enables the search button only when both are filled. Search checks for a
 * network connection and filled fields before calling onForgetPass. Cancel, the back key and a
 * dialog cancel all go through the cancel button to onBack. Keyboard state changes and the IME
 * back key clear focus and hide the keypad.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cyrobex.interfaces.TextWatcherExtendedListener;
import com.cyrobex.tdlink.bm.R;
import com.cyrobex.tdlink.bm.register.ForgetPassHandler;
import com.cyrobex.tdlink.bm.util.GuiUtils;
import com.cyrobex.tdlink.bm.util.InternetUtils;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;
import com.cyrobex.tdlink.bm.view.KeyboardAwareRelativeLayout;
import com.cyrobex.tdlink.bm.widget.edittext.AEditText;

/**
 * 忘记密码界面
 */
public class ForgetPass extends FullScreenDialogFragmentBase {
    public static final String TAG = "ForgetPass";

    private KeyboardAwareRelativeLayout mRlRoot;
    private AEditText mEtAccount;
    private AEditText mEtEmail;
    private Button mBtnSearch;
    private Button mBtnCancel;

    private ForgetPassHandler mHandler;

    /**
     * The handler must be non-null; a recreated instance without it closes in onCreate. Search
     * calls onForgetPass and cancel calls onBack on it.
     */
    public static ForgetPass newInstance(ForgetPassHandler handler) {
        ForgetPass forgetPass = new ForgetPass();
        forgetPass.mHandler = handler;

        return forgetPass;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system after a restore, the handler newInstance set is gone;
        // the dialog is closed instead of crashing on its first callback.
        if (mHandler == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.forget_pass, container, false);
        findViews(fragmentView);
        setListeners();
        initValue();

        // Only the non-down event of BACK triggers cancel, so one press and release fires it once,
        // and returning true consumes that event.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() != KeyEvent.ACTION_DOWN)) {
                    mBtnCancel.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return fragmentView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        mBtnCancel.performClick();
    }

    private void findViews(View fragmentView) {
        mRlRoot = (KeyboardAwareRelativeLayout) fragmentView.findViewById(R.id.rl_root);
        mEtAccount = (AEditText) fragmentView.findViewById(R.id.et_account);
        mEtEmail = (AEditText) fragmentView.findViewById(R.id.et_email);
        mBtnSearch = (Button) fragmentView.findViewById(R.id.btn_search);
        mBtnCancel = (Button) fragmentView.findViewById(R.id.btn_cancel);
    }

    private void setListeners() {
        mRlRoot.setOnKeyboardStateChangedListener(mRootOnKeyboardStateChangedListener);
        mEtAccount.setOnEditTextImeBackListener(mAEditTextListener);
        mEtAccount.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtAccount.setOnFocusChangeListener(mOnFocusChangeListener);
        mEtEmail.setOnEditTextImeBackListener(mAEditTextListener);
        mEtEmail.setTextWatcherExtendedListener(mTextWatcherExtendedListener);
        mEtEmail.setOnFocusChangeListener(mOnFocusChangeListener);
        mBtnSearch.setOnClickListener(mOnClickListener);
        mBtnCancel.setOnClickListener(mOnClickListener);
    }

    private void initValue() {
        String account = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TEMP_USERNAME", "").toString();
        String email = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TEMP_EMAIL", "").toString();

        // setListeners runs before this, so setText here fires afterTextChanged and updateCtrls
        // sets the search button for the prefilled values; when both stored values are empty the
        // button keeps its layout state.
        if(!TextUtils.isEmpty(account)) {
            mEtAccount.setText(account);
        }
        if(!TextUtils.isEmpty(email)) {
            mEtEmail.setText(email);
        }
    }

    /**
     * Clears focus from the first focusable of the two fields and hides the keypad for it; it does
     * nothing if neither field is focusable.
     */
    private void releaseFocus() {
        EditText etFocus = null;
        if (mEtAccount.isFocusable()) {
            etFocus = mEtAccount;
        } else if (mEtEmail.isFocusable()) {
            etFocus = mEtEmail;
        }

        if (etFocus != null) {
            etFocus.clearFocus();
            GuiUtils.setKeypadVisibility(getActivity(), etFocus, View.GONE);
        }
    }

    /**
     * Search is enabled only when both fields hold at least one character, and whitespace counts
     * as a character.
     */
    private void updateCtrls() {
        if (mEtAccount.getText().length() != 0 && mEtEmail.getText().length() != 0) {
            mBtnSearch.setEnabled(true);
        } else {
            mBtnSearch.setEnabled(false);
        }
    }

    private KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener mRootOnKeyboardStateChangedListener = new KeyboardAwareRelativeLayout.OnKeyboardStateChangedListener() {
        @Override
        public void onKeyboardStateChanged(int state) {
            // Only state -2 is acted on; other states reported by the layout are ignored.
            if (state == -2) {
                releaseFocus();
            }
        }
    };

    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean bHasFocus) {
            // Losing focus on either field hides the keypad with INVISIBLE, whereas releaseFocus
            // and IME back pass GONE.
            if (bHasFocus == false) {
                switch (view.getId()) {
                    case R.id.et_account:
                    case R.id.et_email: {
                        GuiUtils.setKeypadVisibility(getActivity(), (EditText) view, View.INVISIBLE);
                        break;
                    }
                }
            }
        }
    };

    private AEditText.AEditTextListener mAEditTextListener = new AEditText.AEditTextListener() {
        @Override
        public void onImeBack(AEditText ctrl, String text) {
            ctrl.clearFocus();
            GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.GONE);
        }
    };

    private TextWatcherExtendedListener mTextWatcherExtendedListener = new TextWatcherExtendedListener() {
        @Override
        public void onTextChanged(View view, CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(View view, CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(View view, Editable s) {
            updateCtrls();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Focus is released before either action, so the keypad is hidden whether the user
            // searches or cancels.
            releaseFocus();
            switch (v.getId()) {
                case R.id.btn_search:
                    ///判断是否有网络连接
                    Activity thisActivity=getActivity();
                    boolean online = false;
                    // Without a connection an alert is shown and nothing is sent; the fields are
                    // checked only once the device is online.
                    if(InternetUtils.isOnLine(thisActivity)){
                        online=true;
                    }
                    if(!online){
                        String alertMsg=getString(R.string.connet_to_internet);
                        GuiUtils.showLoginConfirmDlg(thisActivity,alertMsg);
                    }else{
                        if(verifyAccount(thisActivity)) forgetPass();
                    }
                    break;
                case R.id.btn_cancel:
                    // Cancel does not dismiss this dialog itself; closing it is left to the
                    // handler's onBack.
                    mHandler.onBack();
                    break;
            }
        }
    };

    /**
     * Applies the same both-fields-filled rule as updateCtrls; on failure it shows an alert and
     * returns false, so forgetPass is skipped.
     */
    private boolean verifyAccount(Activity thisActivity) {
        if(mEtAccount.getText().length()==0 || mEtEmail.getText().length()==0){
            String alertMsg=getString(R.string.callwebservice_fill_field_error);
            GuiUtils.showLoginConfirmDlg(thisActivity, alertMsg);
            return false;
        }
        return true;
    }

    /**
     * Public, and it skips the network and empty-field checks done on the search click; the raw,
     * untrimmed texts go to onForgetPass.
     */
    public void forgetPass() {
        String username = mEtAccount.getText().toString();
        String email = mEtEmail.getText().toString();

        mHandler.onForgetPass(username, email);
    }
}
