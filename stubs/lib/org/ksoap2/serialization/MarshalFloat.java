package org.ksoap2.serialization;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): lets an envelope write Float and Double values (as xsd:float and xsd:double).
 */
public class MarshalFloat {
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(SoapSerializationEnvelope.XSD, "float", Float.class);
        envelope.addMapping(SoapSerializationEnvelope.XSD, "double", Double.class);
    }
}
