/*
 * SOAP Body wrapper whose only child is a LoginRequest, created when the body is, so its time
 * stamp is taken then.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
@Root(name = "Body", strict = false)
public class SoapLoginBody {

  @Element(name = "BWI_LoginRQ")
  private LoginRequest loginRequest = new LoginRequest();

  SoapLoginBody() {}
}
