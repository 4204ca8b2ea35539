// Stand-in for org.ksoap2.SoapFault (ksoap2-android, not served): the Fault a SOAP server answers
// with, thrown by the transport.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
    }
}
