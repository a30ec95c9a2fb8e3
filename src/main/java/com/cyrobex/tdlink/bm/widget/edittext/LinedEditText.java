/*
 * An EditText that paints light grey ruled lines under its text rows and on down to the bottom of
 * the field. When the back key is released before the input method handles it, the EditText also
 * passes its current text to a registered listener.
 */
package com.cyrobex.tdlink.bm.widget.edittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Note field drawn on ruled lines. Reports the back key pressed while the keyboard is up.
 */
public class LinedEditText extends EditText {

    public interface LinedEditTextListener {
        void onImeBack(LinedEditText ctrl, String text);
    }

    /**
     * Stays null until setOnEditTextImeBackListener is called; until then back key presses are not
     * reported.
     */
    private LinedEditTextListener mOnImeBack;
    /**
     * One Rect is reused for every draw, so onDraw allocates nothing.
     */
    private Rect mRect = new Rect();
    private Paint mPaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.LTGRAY);
    }

    public void setOnEditTextImeBackListener(LinedEditTextListener listener) {
        mOnImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key's release is reported, so one press calls the listener once. The event is
        // still passed to super afterwards, so the usual back handling goes on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
            mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One line under each text line, continued to the bottom of the field.
        int lineHeight = getLineHeight();
        // This guard keeps the division below from running with a zero line height.
        if (lineHeight > 0) {
            // The count is the larger of the text's lines and the rows that fit the padded height.
            // For example, 280 px of padded height with a 40 px line height gives 7 rows, but nine
            // lines of text give 9.
            int count = Math.max(getLineCount(), (getHeight() - getPaddingTop() - getPaddingBottom()) / lineHeight);
            int baseline = getLineBounds(0, mRect);
            for (int i = 0; i < count; i++) {
                // Each line sits one pixel below the baseline of its row, so it runs under the
                // letters rather than through them.
                canvas.drawLine(mRect.left, baseline + 1, mRect.right, baseline + 1, mPaint);
                baseline += lineHeight;
            }
        }
        // The lines are painted before super.onDraw, so the text is drawn over them.
        super.onDraw(canvas);
    }
}
