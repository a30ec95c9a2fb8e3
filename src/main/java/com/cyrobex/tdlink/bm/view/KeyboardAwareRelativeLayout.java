/*
 * onSizeChanged calls the listener with KEYBOARD_STATE_SHOW when the height drops and
 * KEYBOARD_STATE_HIDE when it grows. The first layout, with old height 0, and any change that also
 * alters the width are ignored.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that tells when the soft keyboard is shown or hidden, judged by its own height
 * shrinking or growing while the width stays.
 */
public class KeyboardAwareRelativeLayout extends RelativeLayout {

    /**
     * Sent to listeners as plain ints; these two are the only values ever passed.
     */
    private static final int KEYBOARD_STATE_SHOW = -3;
    private static final int KEYBOARD_STATE_HIDE = -2;

    public interface OnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    private OnKeyboardStateChangedListener mListener;

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: 1800 to 1100 px at the same width reports show, and 1100 back to 1800 reports
        // hide; a rotation from 1080 to 1920 wide reports nothing.
        if (mListener != null && oldh != 0 && w == oldw && h != oldh) {
            mListener.onKeyboardStateChanged(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
        }
    }
}
