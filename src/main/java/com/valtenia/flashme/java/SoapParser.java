package com.valtenia.flashme.java;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls a method of a .NET SOAP web service whose result is a JSON text.
 */
public class SoapParser {

    /**
     * @return the method's result as a JSONObject, or null when the call fails or the result is no JSON object.
     */
    public JSONObject makeSoapRequest(String url, SoapObject request, String soapAction) {
        try {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            new HttpTransportSE(url).call(soapAction, envelope);
            return new JSONObject(envelope.getResponse().toString());
        } catch (Exception e) {
            return null;
        }
    }
}
