/*
 * Holds only a tag, the class's simple name, by which a fragment is looked up.
 */
package com.cyrobex.tdlink.bm.view;

/**
 * Meter search dialog. Only its fragment tag is used, by the note editor.
 */
public class SearchMeterDialog {
    public static final String TAG = SearchMeterDialog.class.getSimpleName();
}
