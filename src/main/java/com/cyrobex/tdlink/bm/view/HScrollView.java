/*
 * A HorizontalScrollView that reports scroll changes and touch events to an optional
 * ScrollViewListener and lets callers switch scrolling off. When scrolling is off, the view stops
 * intercepting its children's touches and declines ACTION_DOWN, so it never takes over a gesture.
 * Other actions still reach the listener and the platform handler.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.cyrobex.interfaces.ScrollViewListener;

public class HScrollView extends HorizontalScrollView {
    private ScrollViewListener scrollViewListener = null;
    private boolean scrollable = true;

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener !=null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction is compared without masking, so a pointer action that carries index bits also
        // counts as not ACTION_DOWN.
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            if (scrollViewListener != null) {
                scrollViewListener.onTouch(this, ev);
            }
            return super.onTouchEvent(ev);
        } else if ((ev.getAction() == MotionEvent.ACTION_DOWN) && scrollable) {
            if (scrollViewListener != null) {
                scrollViewListener.onTouch(this, ev);
            }
            return super.onTouchEvent(ev);
        } else {
            // Only reached for ACTION_DOWN while scrolling is off. Returning false tells the
            // framework the view does not want the gesture, and the listener is not told.
            return scrollable;
        }
    }
    
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
    	 // Returning false leaves every touch to the children, so a drag over them cannot turn
    	 // into a scroll.
    	 if (!scrollable) {
	            return false;
	        }
	        return super.onInterceptTouchEvent(ev);
	}
}
