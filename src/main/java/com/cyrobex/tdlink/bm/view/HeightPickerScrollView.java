/*
 * A HorizontalScrollView that lets callers switch scrolling off and forwards scroll changes and
 * the finger lift to an optional ScrollViewListener. ACTION_DOWN is declined while scrolling is
 * off, so no drag starts. ACTION_UP goes only to the listener, and every other action takes the
 * normal scrolling path.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.cyrobex.interfaces.ScrollViewListener;

public class HeightPickerScrollView extends HorizontalScrollView {
	private boolean scrollable = true; 
	private ScrollViewListener scrollViewListener = null;
	public HeightPickerScrollView(Context context) {
		super(context);
	}

	public HeightPickerScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeightPickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		switch (ev.getAction()) 
        { 
          case MotionEvent.ACTION_DOWN: 
            // Returning false while disabled means the view does not claim the gesture.
            return scrollable ? super.onTouchEvent(ev) : scrollable; 
           // The platform handler never sees the lift, and false is returned in both branches. The
           // listener hears about it only while scrolling is enabled.
           case MotionEvent.ACTION_UP: {
        	   if(scrollable){
        		   if(scrollViewListener !=null){
        			   scrollViewListener.onTouch(this, ev);
        		   }
        		   return false;
        	   }else
        		   return false;
        	   }
          default: 
            return super.onTouchEvent(ev); 
        } 
      } 
	
	 @Override 
	  public boolean onInterceptTouchEvent(MotionEvent ev) { 
	    // While disabled, touches are never taken from the children.
	    if (!scrollable) return false; 
	    else return super.onInterceptTouchEvent(ev); 
	  }
	/**
	 * @param scrollViewListener the scrollViewListener to set
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	 /**
	   * Sets, if scrolling should be enabled
	   * 
	   * @param enable
	   *            true to enable scrolling
	   */
	  public void setScrollingEnabled(boolean enable) 
	  { 
	    scrollable = enable;
	  } 

	  /**
	   * Returns if scrolling is enabled
	   * 
	   * @return true, if scrolling is enabled
	   */
	  public boolean isScrollable() 
	  { 
	    return scrollable;
	  } 
}
