// Stand-in for org.ksoap2.SoapEnvelope (ksoap2-android, not served): a SOAP envelope whose body
// goes out as bodyOut and comes back as bodyIn.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1 */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The body sent, a SoapObject. */
    public Object bodyOut;

    /** The body's first element as received, a SoapObject or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        // only SOAP 1.1 is written
    }
}
