/*
 * SOAP env:Header holding a bwi:BwiInfo element and a wsse:Security element, the latter built from
 * the username and password given to the package-private constructor.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Header", strict = false)
@Namespace(prefix = "env", reference = "http://schemas.xmlsoap.org/soap/envelope/")
public class SoapSecurityHeader {
    @Element(name = "bwi:BwiInfo")
    private BwiInfo bwiInfo = new BwiInfo();

    @Element(name = "wsse:Security")
    private WsseSecurity security;

    SoapSecurityHeader(String username, String password) {
        security = new WsseSecurity(username, password);
    }
}
