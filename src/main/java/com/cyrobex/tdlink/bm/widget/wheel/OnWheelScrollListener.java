/*
 * Callbacks a WheelView makes once when a drag passes the touch slop and once when the finger
 * lifts or the gesture is cancelled.
 */
package com.cyrobex.tdlink.bm.widget.wheel;

/**
 * Start and end of a drag on a wheel. At the end the wheel rests on its new current item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}
