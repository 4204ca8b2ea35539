// Stand-in for org.ksoap2.serialization.SoapPrimitive (ksoap2-android, not served): an element of
// a SOAP body that holds only text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    /** The element's namespace and name are not kept: the app reads only the text. */
    public SoapPrimitive(String namespace, String name, String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
