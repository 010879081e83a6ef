// Stand-in for ksoap2's SoapSerializationEnvelope: writes a SOAP 1.1 request for a SoapObject and reads
// the text of the result element from the answer.
package org.ksoap2.serialization;

import java.io.InputStream;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the method's element puts its namespace on its parameters too. */
    public boolean dotNet;
    private SoapObject request;
    private Object response;

    /** Only SOAP 1.1 is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    public String toXml() {
        String tag = dotNet ? request.name : "n0:" + request.name;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body><" + tag + (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + request.namespace + "\">");
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>')
                    .append(String.valueOf(property.getValue()).replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(property.getKey()).append('>');
        }
        return xml.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Takes the first element in the answer's body (the method's response) and the text of its first element. */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node node = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        for (int depth = 0; depth < 2; depth++) {
            node = node.getFirstChild();
            while (node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
        }
        response = node.getTextContent();
    }
}
