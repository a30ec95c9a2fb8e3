/*
 * Callback a WheelView makes when a row is tapped, with that item's index.
 */
package com.cyrobex.tdlink.bm.widget.wheel;

/**
 * Tells which item of a wheel was tapped.
 */
public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
