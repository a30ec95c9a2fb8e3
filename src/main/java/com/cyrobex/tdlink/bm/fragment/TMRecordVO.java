/*
 * Declares an empty class with no fields or methods.
 */
package com.cyrobex.tdlink.bm.fragment;

public class TMRecordVO {
}
