/*
 * Extends the platform text field with two callbacks. One fires when the back key is released
 * before the input method handles it. The other relays each text-change event together with this
 * view. The relay is a single inner TextWatcher that the setter attaches or detaches.
 */
package com.cyrobex.tdlink.bm.widget.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cyrobex.interfaces.TextWatcherExtendedListener;

/**
 * EditText that reports the back key pressed while the keyboard is up, and passes its text
 * changes on together with itself.
 */
public class AEditText extends EditText {

    public interface AEditTextListener {
        void onImeBack(AEditText ctrl, String text);
    }

    private AEditTextListener mOnImeBack;
    private TextWatcherExtendedListener mTextWatcherExtendedListener;

    /**
     * Forwards without a null check. It is attached only while mTextWatcherExtendedListener is
     * non-null, which the setter below keeps true.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mTextWatcherExtendedListener.beforeTextChanged(AEditText.this, s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mTextWatcherExtendedListener.onTextChanged(AEditText.this, s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            mTextWatcherExtendedListener.afterTextChanged(AEditText.this, s);
        }
    };

    public AEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(AEditTextListener listener) {
        mOnImeBack = listener;
    }

    public void setTextWatcherExtendedListener(TextWatcherExtendedListener listener) {
        // Removing it first means the watcher is never registered twice, and a null listener
        // leaves it detached.
        removeTextChangedListener(mTextWatcher);
        mTextWatcherExtendedListener = listener;
        if (listener != null) {
            addTextChangedListener(mTextWatcher);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up event fires the callback, so one press reports once. The event still
        // goes to super afterward, so normal back handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
            mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
