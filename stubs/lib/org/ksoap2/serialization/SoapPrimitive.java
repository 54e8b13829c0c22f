package org.ksoap2.serialization;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): a response element holding only text; toString gives the text.
 */
public class SoapPrimitive {
    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
