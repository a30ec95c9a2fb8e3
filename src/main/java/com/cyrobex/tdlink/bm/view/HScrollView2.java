/*
 * A HorizontalScrollView with no added behaviour; its constructors pass context, attributes and
 * default style to the platform class, so it can be built in code or inflated from layout XML.
 */
package com.cyrobex.tdlink.bm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView2 extends HorizontalScrollView {

	public HScrollView2(Context context) {
		super(context);
	}

	public HScrollView2(Context context, AttributeSet s) {
		super(context, s);
	}

	public HScrollView2(Context context, AttributeSet s, int defStyle) {
		super(context, s, defStyle);
	}
	
}
