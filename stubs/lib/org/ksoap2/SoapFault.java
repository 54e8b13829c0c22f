package org.ksoap2;

import java.io.IOException;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): a SOAP 1.1 Fault read from a response; the envelope's bodyIn holds it.
 */
public class SoapFault extends IOException {
    /** The fault's faultstring text. */
    public String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
