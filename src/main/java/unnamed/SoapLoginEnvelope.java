/*
 * SOAP envelope for login. Credentials go into the security header, and the body holds an
 * attribute-only login request. Header is written before Body, and both elements use the env
 * namespace.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**************************************************************************
 *
 *  REQUEST
 *
 **************************************************************************/

@Order(elements = { "Header", "Body" })
@NamespaceList({
        @Namespace(prefix="bwi", reference="http://partner.example/info/"),
        @Namespace(prefix="wsse", reference="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wsswssecurity-secext-1.0.xsd"),
        @Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
})
@Root(name="env:Envelope", strict = false)
public class SoapLoginEnvelope {

  @Element(name = "Header")
  @Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
  public SoapSecurityHeader header;

  @Element(name = "Body")
  @Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
  public SoapLoginBody body;

  // The username and password go only to SoapSecurityHeader; the body takes no arguments.
  public SoapLoginEnvelope(String username, String password) {
    header = new SoapSecurityHeader(username, password);
    body = new SoapLoginBody();
  }

}
