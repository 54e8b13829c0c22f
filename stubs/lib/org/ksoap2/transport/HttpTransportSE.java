package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): posts an envelope to the service URL as SOAP 1.1 over HTTP and reads the reply into
 * the envelope. A fault (also with HTTP 500) ends up in bodyIn; a reply without an envelope or a
 * network failure throws.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public List call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        return call(soapAction, envelope, null);
    }

    /**
     * @param headers HeaderProperty entries sent as extra request headers, or null
     * @return the response headers as HeaderProperty entries
     */
    public List call(String soapAction, SoapSerializationEnvelope envelope, List headers) throws IOException {
        byte[] request = envelope.toXml();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        if (headers != null) {
            for (Object header : headers)
                connection.addRequestProperty(((HeaderProperty) header).getKey(), ((HeaderProperty) header).getValue());
        }
        connection.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        List<HeaderProperty> received = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            for (String value : field.getValue())
                received.add(new HeaderProperty(field.getKey(), value));
        }
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in == null || !envelope.parse(in))
                throw new IOException("HTTP " + status + ": the reply holds no SOAP envelope");
        } finally {
            connection.disconnect();
        }
        return received;
    }
}
