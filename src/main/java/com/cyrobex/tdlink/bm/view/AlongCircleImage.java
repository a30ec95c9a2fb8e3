/*
 * An Animation that moves a view along an arc of a circle of radius r around the centre of the
 * view's padded area, beginning at startDegree. The arc spans currentUnit steps of 270/count
 * degrees. initialize fixes the centre and the starting point. Each frame then translates by the
 * difference between the previous point and the new point on the circle, and that previous point
 * is kept across frames.
 */
package com.cyrobex.tdlink.bm.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AlongCircleImage extends Animation {
	private int count; // 圆内小图标个数
	private Double currentUnit; // 当前是第几个图标

	private int startDegree;// 起始角度
	private float r; // 到圆心的距离
	private float cx, cy; // 圆心
	private float prevX, prevY; // 前一个位置
	private float prevDx, prevDy;
	private View view;
	private int padding;

	/**
	 * @param view
	 * @param r
	 *            ：圆半径
	 * @param count
	 *            :圆中小图标个数
	 * @param currentUnit
	 *            ：第几个图标，第几个
	 * @param startDegree
	 *            ：起始角度
	 * @param padding
	 *            :内边距
	 */
	public AlongCircleImage(View view, float r, int count,
			Double currentUnit, int startDegree, int padding) {
		this.view = view;
		this.r = r;
		this.count = count;
		this.currentUnit = currentUnit;
		this.padding = padding;
		this.startDegree = startDegree;
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		int innerWidth = width - padding * 2;
		int innerHeight = height - padding * 2;

		// For example, left 100, width 200 and padding 10 give an inner width of 180, so cx =
		// 100+10+90 = 200.
		cx = view.getLeft() + padding + innerWidth / 2;
		cy = view.getTop() + padding + innerHeight / 2;

		// Starting from the centre makes the first frame's offset run from the centre to the first
		// point on the circle.
		prevX = cx;
		prevY = cy;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		// At time 0 the last offset is applied again, so the view keeps its place before the first
		// real frame.
		if (interpolatedTime == 0) {
			transformation.getMatrix().setTranslate(prevDx, prevDy);
			return;
		}
		// A count of 0 or less returns here, which also keeps the later division by count from
		// dividing by zero.
		if (count > 0) { // 没有就不用放置
		} else {
			return;
		}
		Double unitDegree = 0.0;
		if (currentUnit > 0) {
			// 270/count is integer division done before the cast, so count 7 gives 38 rather than
			// 38.57, and count 4 with unit 2.0 gives 67*2 = 134 degrees. A unit of 0 or less
			// leaves the arc at 0, so the view stays at startDegree.
			unitDegree = (double) (270 / count) * currentUnit;
		}

		float x, y, dx, dy;
		// 角度，取余360，这样不会越来越大导致数据溢出
		double degrees = (interpolatedTime * unitDegree + startDegree) % 360.0;
		// 将角度转化为弧度
		float radian = (float) Math.toRadians(degrees);

		x = (float) (cx + (r) * Math.cos(radian));
		y = (float) (cy + (r) * Math.sin(radian));
		// 每次的位移 = 上个位置 - 这次位置，这样能保证是一段一段移动的
		dx = prevX - x;
		dy = prevY - y;
		prevX = x;
		prevY = y;
		prevDx = dx;
		prevDy = dy;
		transformation.getMatrix().setTranslate(dx, dy);
	}

	public void setCurrentUnit(double unit) {
		currentUnit = unit;
		
	}
	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
