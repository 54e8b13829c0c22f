package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): an element with ordered named properties. A request names the method to call; a
 * response holds SoapPrimitive (text) or nested SoapObject properties.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.value = value;
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public Object getProperty(String name) {
        for (PropertyInfo info : properties) {
            if (info.name.equals(name))
                return info.value;
        }
        throw new RuntimeException("illegal property: " + name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties)
            sb.append(info.name).append('=').append(info.value).append("; ");
        return sb.append('}').toString();
    }
}
