/*
 * SOAP Body wrapper for the forgot-password call. The constructor builds the inner request from a
 * loyalty number, and Simple XML writes it as the BWI_ForgotPasswordRQ child under the env
 * namespace.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**************************************************************************
 *
 *  Request Inner Bodies
 *
 **************************************************************************/

@Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
@Root(name = "Body", strict = false)
public class ForgotPasswordBody {

    @Element(name = "BWI_ForgotPasswordRQ")
    private ForgotPasswordRequest forgotPasswordRequest;

    ForgotPasswordBody(String loyaltynumber) {
        forgotPasswordRequest = new ForgotPasswordRequest(loyaltynumber);
    }

}
