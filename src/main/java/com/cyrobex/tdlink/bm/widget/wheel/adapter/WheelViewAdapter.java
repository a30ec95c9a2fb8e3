/*
 * Contract between WheelView and its source of items: an item count, and one view per index,
 * either newly built or refilled into the reused view passed in.
 */
package com.cyrobex.tdlink.bm.widget.wheel.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items of a wheel.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    /**
     * Returns the view of the item, reusing convertView when it is not null.
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
