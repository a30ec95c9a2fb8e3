// Stand-in for the SOAP library's generic SOAP object, written from this app's callers.
package org.ksoap2.serialization;

/** A SOAP element's properties, by index. */
public class SoapObject {
    private final Object[] mProperties;

    /**
     * Takes the property values directly, unlike ksoap2's SoapObject, which is built from a
     * namespace and a name and gets its properties through addProperty.
     */
    public SoapObject(Object... properties) {
        mProperties = properties;
    }

    public int getPropertyCount() {
        return mProperties.length;
    }

    public Object getProperty(int index) {
        return mProperties[index];
    }
}
