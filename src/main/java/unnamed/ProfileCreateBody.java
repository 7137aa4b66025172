/*
 * SOAP Body wrapper for profile creation; it forwards the registration fields to the
 * BWI_ProfileCreateRQ child under the env namespace.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(prefix="env", reference="http://schemas.xmlsoap.org/soap/envelope/")
@Root(name = "Body", strict = false)
public class ProfileCreateBody {

    @Element(name = "BWI_ProfileCreateRQ")
    private ProfileCreateRequest profileCreateRequest;

    /**
     * All twelve arguments are Strings passed on in the same order, so swapping two of them still
     * compiles and silently sends the wrong fields.
     */
    ProfileCreateBody(String namePrefix, String givenName, String surName, String emailAddress, String password, String phoneNumber, String addressLine1, String countryName, String stateProv, String cityName, String postalCode, String birthDate) {
        profileCreateRequest = new ProfileCreateRequest(namePrefix, givenName, surName, emailAddress, password, phoneNumber, addressLine1, countryName, stateProv, cityName, postalCode, birthDate);
    }
}
