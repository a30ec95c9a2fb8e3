package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyrobex.tdlink.bm.R;

public class RotateTextView extends TextView {

    private float mRotation;

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RotateTextView, 0, 0);

        try {
        	// In degrees, with 270 when unset. The one-argument constructor skips this, leaving 0.
        	mRotation = styledAttributes.getInt(R.styleable.RotateTextView_rotateDegrees,270);
        } finally {
            styledAttributes.recycle();
        }

    }

    @Override
    public void draw(Canvas canvas) {
        canvas.translate(0, 0);
        // Rotates about the view's centre, so the text stays over the view. The clip is then set
        // in rotated coordinates, replacing the parent's clip.
        canvas.rotate(mRotation, getWidth() / 2f, getHeight() / 2f);
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);

    }

}
