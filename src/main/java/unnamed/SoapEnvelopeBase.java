/*
 * Declares the envelope root with the bwi, wsse and env namespace prefixes and a Header-then-Body
 * order. It has no fields of its own, so it adds no child elements.
 */
package unnamed;

import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = { "Header", "Body" })
@NamespaceList({
        @Namespace(prefix="bwi", reference="http://partner.example/info/"),
        @Namespace(prefix="wsse", reference="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wsswssecurity-secext-1.0.xsd"),
        @Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
})
@Root(name="env:Envelope", strict = false)
public class SoapEnvelopeBase {

}
