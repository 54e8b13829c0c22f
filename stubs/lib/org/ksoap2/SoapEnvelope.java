package org.ksoap2;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): the SOAP version constant the callers pass to SoapSerializationEnvelope.
 */
public class SoapEnvelope {
    /** SOAP 1.1, the only version this replacement speaks. */
    public static final int VER11 = 110;
}
