/*
 * Builds a SOAP 1.1 request from bodyOut as UTF-8 bytes and reads a response stream into bodyIn,
 * recursing into KvmSerializable values when writing and into nested elements when reading.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Small replacement for the ksoap2 SOAP client library, which no registry serves (only what this
 * app uses): a SOAP 1.1 envelope. bodyOut (a SoapObject naming the method, its properties the
 * parameters) is written as the request; the response body is read back into bodyIn, a SoapObject
 * or a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;
    /** Parameters in the method's namespace and without xsi:type, as .NET services expect. */
    public boolean dotNet;
    /** Class of a parameter value -> {namespace, type name}; values of other classes can't be written. */
    private final Map<Class<?>, String[]> types = new HashMap<>();

    /**
     * The version argument is ignored and SOAP 1.1 is always written, unlike ksoap2, which picks
     * the envelope namespaces by version.
     */
    public SoapSerializationEnvelope(int version) {
        addMapping(XSD, "string", String.class);
        addMapping(XSD, "int", Integer.class);
        addMapping(XSD, "long", Long.class);
        addMapping(XSD, "boolean", Boolean.class);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        types.put(clazz, new String[]{namespace, name});
    }

    /** The request document. */
    public byte[] toXml() {
        SoapObject method = (SoapObject) bodyOut;
        String tag = dotNet ? method.name : "n0:" + method.name;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
                .append(ENV).append("\" xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\"><v:Header/><v:Body><").append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(method.namespace)).append("\">");
        int[] prefixes = {1};
        for (PropertyInfo info : method.properties)
            writeElement(sb, info.name, info.value, prefixes);
        return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private void writeElement(StringBuilder sb, String name, Object value, int[] prefixes) {
        sb.append('<').append(name);
        if (value == null) {
            sb.append(" i:nil=\"true\"/>");
            return;
        }
        String[] type = types.get(value.getClass());
        if (type == null && !(value instanceof KvmSerializable))
            throw new RuntimeException("Cannot serialize: " + value.getClass().getName());
        if (type != null && !dotNet) {
            if (XSD.equals(type[0])) {
                sb.append(" i:type=\"d:").append(type[1]).append('"');
            } else {
                String p = "n" + prefixes[0]++;
                sb.append(" i:type=\"").append(p).append(':').append(type[1]).append("\" xmlns:").append(p)
                        .append("=\"").append(escape(type[0])).append('"');
            }
        }
        sb.append('>');
        if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, null, info);
                writeElement(sb, info.name, kvm.getProperty(i), prefixes);
            }
        } else {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a response document into bodyIn; false when it holds no SOAP envelope. */
    public boolean parse(InputStream in) {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            body = child(envelope, "Body");
            if (!"Envelope".equals(envelope.getLocalName()) || body == null)
                return false;
        } catch (Exception e) {
            // Any parse failure gives false here, where ksoap2's parse throws instead.
            return false;
        }
        Element content = child(body, null);
        if (content == null) {
            bodyIn = null;
        } else if ("Fault".equals(content.getLocalName())) {
            Element text = child(content, "faultstring");
            bodyIn = new SoapFault(text == null ? null : text.getTextContent());
        } else {
            bodyIn = read(content);
        }
        return true;
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            Object value;
            if (child(e, null) != null)
                value = read(e);
            else if ("true".equals(e.getAttributeNS(XSI, "nil")))
                value = null;
            else
                value = new SoapPrimitive(e.getTextContent());
            object.addProperty(e.getLocalName(), value);
        }
        return object;
    }

    /** The first child element, with the given local name unless that is null. */
    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }
}
