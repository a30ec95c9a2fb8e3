/*
 * Exposes a key and value pair to ksoap2 serialization as two indexed properties, Key at 0 and
 * Value at 1; indices outside that range read as null and are ignored when written.
 */
package com.cyrobex.tdlink.bm.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class PairedKeyValue implements KvmSerializable {
	public Object Key;
	public Object Value;

	public PairedKeyValue() {
	}

	public PairedKeyValue(Object key, Object value) {
		Key = key;
		Value = value;
	}

	public int getPropertyCount() {
		return 2;
	}

	public Object getProperty(int index) {
		switch (index) {
		case 0:
			return Key;
		case 1:
			return Value;
		default:
			return null;
		}
	}

	/**
	 * Sets only the property name; the type in info is left as the caller supplied it.
	 */
	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		switch (index) {
		case 0:
			info.name = "Key";
			break;
		case 1:
			info.name = "Value";
			break;
		}
	}

	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			Key = value;
			// falls through: index 0 also sets Value
		case 1:
			Value = value;
			break;
		}
	}
}
