/*
 * Converts dp to whole pixels using the system display density, rounded to nearest.
 */
package com.cyrobex.tdlink.bm.adapter;

import android.content.res.Resources;

public class Utils {
	public static int dp2px(float dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
