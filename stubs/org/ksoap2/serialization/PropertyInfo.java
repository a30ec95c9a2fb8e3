// Stand-in for the SOAP library's property description, written from this app's callers.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public Object type;
    private Object mValue;

    /**
     * Keeps the value, but this stub has no getter for it, unlike ksoap2's PropertyInfo, which has
     * getValue.
     */
    public void setValue(Object value) {
        mValue = value;
    }
}
