/*
 * SOAP envelope for the forgot-password call. It declares the bwi, wsse and env prefixes on the
 * root and writes Header before Body; the body carries the loyalty number down to
 * ForgotPasswordRequest.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**************************************************************************
 *
 * REQUEST
 *
 **************************************************************************/

@Order(elements = { "Header", "Body" })
@NamespaceList({
        @Namespace(prefix="bwi", reference="http://partner.example/info/"),
        @Namespace(prefix="wsse", reference="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wsswssecurity-secext-1.0.xsd"),
        @Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
})
@Root(name="env:Envelope", strict = false)
public class SoapForgotPasswordEnvelope {

    // The header is a default SoapHeader created with the envelope and carries no caller data.
    @Element(name = "Header")
    @Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
    public SoapHeader header = new SoapHeader();

    @Element(name = "Body")
    @Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
    public ForgotPasswordBody body;

    // The body is built only here, so an envelope made this way always has both elements.
    public SoapForgotPasswordEnvelope(String loyaltynumber) {
        body = new ForgotPasswordBody(loyaltynumber);
    }

}
