/*
 * Mutable holder pairing a label with a count, colour and percent.
 */
package com.cyrobex.tdlink.bm.view;

public class PieDetailsItem {
	public String label;
	public double count;
	public int color;
	public double percent;

}
