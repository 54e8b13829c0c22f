package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): a value written as a complex element, one child element per indexed property.
 */
public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
