/*
 * Draws one filled pie wedge, coloured from the progress_pie_mask resource, over a solid
 * background. Callers set the geometry and background colour, then setData moves the state to
 * ready. The next onDraw paints once and switches to IS_DRAW. After that, further draws paint
 * nothing until setData or setState makes the view ready again.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyrobex.tdlink.bm.R;

public class PieView extends View {

	private static final int WAIT = 0;
	private static final int IS_READY_TO_DRAW = 1;
	private static final int IS_DRAW = 2;

	private static final float INIT_START_ANGLE = 270;

	private Paint mBgPaints;

	private int mWidth;
	private int mHeight;

	private int mGapLeft;
	private int mGapRight;
	private int mGapTop;
	private int mGapBottom;

	private int mBgColor;

	private float mStartAngle;
	private float mSweepAngle;
	private RectF mOvals;
	private int mState;

	public PieView(Context context) {
		super(context);
		init();
	}

	public PieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public int getColorValue() {
		return getResources().getColor(R.color.progress_pie_mask);
	}

	public void setData(float startAngle, float sweepAngle) {
		mStartAngle = startAngle;
		mSweepAngle = sweepAngle;
		mState = IS_READY_TO_DRAW;
	}

	public void setGeometry(int width, int height, int gapLeft, int gapRight,
			int gapTop, int gapBottom) {

		mWidth = width;
		mHeight = height;

		mGapLeft = gapLeft;
		mGapRight = gapRight;
		mGapTop = gapTop;
		mGapBottom = gapBottom;

		// Oval inside the gaps, e.g. a 100x100 view with all gaps 10 gives (10,10)-(90,90); this
		// must run before the first ready draw, since mOvals is otherwise null.
		mOvals = new RectF(mGapLeft, mGapTop, mWidth - mGapRight, mHeight
				- mGapBottom);

	}

	public void setSkinParams(int skinBgColor) {
		mBgColor = skinBgColor;
	}

	public void setState(int state) {
		mState = state;
	}

	private void init() {
		mBgPaints = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaints.setStyle(Paint.Style.FILL_AND_STROKE);
		mState = WAIT;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		switch (mState) {
		case WAIT:
			break;
		case IS_DRAW:
			break;
		case IS_READY_TO_DRAW:
			canvas.drawColor(mBgColor);

			// draw pie
			mBgPaints.setColor(getColorValue());
			// Angles are in degrees, measured clockwise from three o'clock; useCenter true closes
			// the arc to the centre, giving a wedge.
			canvas.drawArc(mOvals, mStartAngle, mSweepAngle, true, mBgPaints);
			mState = IS_DRAW;
			break;
		default:
			break;
		}
	}
}
