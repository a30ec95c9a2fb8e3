/*
 * Lets a scroll view forward each change of its scroll offset, with the new and old x and y, and
 * each touch event to one observer.
 */
package com.cyrobex.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Scroll position changes and touches of a scroll view, reported with the view itself.
 */
public interface ScrollViewListener {
    void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
    boolean onTouch(View scrollView, MotionEvent ev);
}
