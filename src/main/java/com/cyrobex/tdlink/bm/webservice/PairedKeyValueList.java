/*
 * Holds an ordered list of PairedKeyValue items and presents it to ksoap2 as a sequence of
 * properties, one per list entry, each named PairedKeyValue.
 */
package com.cyrobex.tdlink.bm.webservice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class PairedKeyValueList implements KvmSerializable {
	public List<PairedKeyValue> list = new ArrayList<PairedKeyValue>();

	@Override
	public Object getProperty(int index) {
		return list.get(index);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int getPropertyCount() {
		return list.size();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		info.type = PairedKeyValue.class;
		info.name = "PairedKeyValue";
		info.setValue(list.get(index));
	}

	@Override
	public void setProperty(int index, Object value) {
		// A PairedKeyValue replaces the entry at index when one exists and is otherwise inserted
		// there. Anything else is cast to SoapObject and its properties copied in order. With two
		// properties, Key gets property 0 and Value gets property 1, because writing index 0 sets
		// both and index 1 then overwrites Value. An empty SoapObject adds nothing.
		if (value.getClass().equals(PairedKeyValue.class)) {
			if (index < list.size())
				list.set(index, (PairedKeyValue) value);
			else
				list.add(index, (PairedKeyValue) value);
		} else {
			SoapObject soap = (SoapObject) value;
			if (soap.getPropertyCount() > 0) {
				PairedKeyValue pairedKeyValue = new PairedKeyValue();
				for (int i = 0; i < soap.getPropertyCount(); i++)
					pairedKeyValue.setProperty(i, soap.getProperty(i));
				list.add(index, pairedKeyValue);
			}
		}
	}
}
