package org.ksoap2.serialization;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): the name, declared type and value of one parameter of a SoapObject or
 * KvmSerializable.
 */
public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;

    public String name;
    public Object type;
    public Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
