// Stand-in for the SOAP library's serializable interface, written from this app's callers.
package org.ksoap2.serialization;

import java.util.Hashtable;

/** An object whose properties are read and written by index. */
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
