package org.ksoap2;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): one HTTP header, sent with a call or received from one (the status line has a null
 * key).
 */
public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
