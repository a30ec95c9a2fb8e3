/*
 * Builds wheel item views by inflating one layout and writing a subclass's text for the index into
 * it. Subclasses supply the count and getItemText. A reused view gets only its text replaced.
 */
package com.cyrobex.tdlink.bm.widget.wheel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are inflated from a layout, with the item text shown in one of its
 * TextViews (or in the layout's root when no text view id is given).
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /**
     * Text id meaning the inflated root itself holds the text.
     */
    protected static final int NO_RESOURCE = 0;

    private LayoutInflater mInflater;
    private int mItemResourceId;
    private int mItemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        mInflater = LayoutInflater.from(context);
        mItemResourceId = itemResource;
        mItemTextResourceId = itemTextResource;
    }

    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            // Indexes outside the items give null, and nothing is inflated for them.
            return null;
        }
        // The parent is passed so the layout gets matching layout params. Passing false leaves
        // adding the view to the caller, as WheelView does with addView.
        View view = convertView != null ? convertView : mInflater.inflate(mItemResourceId, parent, false);
        View textView = mItemTextResourceId == NO_RESOURCE ? view : view.findViewById(mItemTextResourceId);
        // If the id is not found or the view is not a TextView, the view is returned without any
        // text set.
        if (textView instanceof TextView) {
            ((TextView) textView).setText(getItemText(index));
        }
        return view;
    }
}
