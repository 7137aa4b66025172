/*
 * Builds the SOAP envelope for profile creation. The root declares the bwi, wsse and env
 * namespaces, the header carries a BwiInfo element, and the body is a ProfileCreateBody built from
 * normalized inputs. The constructor rewrites the birth date, lowercases the name prefix before
 * AppUtils.capitalize, turns the country code into a three-letter one, and keeps only part of a
 * hyphenated state.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "env:Envelope", strict = false)
@NamespaceList({
		@Namespace(prefix = "bwi", reference = "http://bestwestern.org/bwiinfo/"),
		@Namespace(prefix = "wsse", reference =
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wsswssecurity-secext-1.0.xsd"),
		@Namespace(prefix = "env", reference = "http://schemas.xmlsoap.org/soap/envelope/")
})
@Order(elements = {"Header", "Body"})
public class SoapEnvelope {

	@Element(name = "Header")
	@Namespace(prefix = "env", reference = "http://schemas.xmlsoap.org/soap/envelope/")
	public SoapHeader header;
	@Element(name = "Body")
	@Namespace(prefix = "env", reference = "http://schemas.xmlsoap.org/soap/envelope/")
	public ProfileCreateBody body;

	public SoapEnvelope(String namePrefix, String givenName,String surName, String emailAddress,
						String password, String phoneNumber, String addressLine1, String countryName,
						String stateProv, String cityName, String postalCode, String birthDate){
		header = new SoapHeader();
		String reformatedBirthDate = birthDate;
		// Only ParseException is caught; a null birthDate throws NullPointerException from
		// length() out of the constructor.
		try{
			// Input in yyyy-MM-dd is rewritten as MM/dd/yyyy. An empty string, or one that does
			// not parse, passes through unchanged.
			if(birthDate.length() > 0){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat getSDF = new SimpleDateFormat("MM/dd/yyyy");
				Calendar cal = Calendar.getInstance();
				cal.setTime(sdf.parse(birthDate));
				reformatedBirthDate = getSDF.format(cal.getTime());
			}
		}catch (ParseException pe){
			pe.printStackTrace();
		}
		// For country FR, getISO3Country gives FRA, and it throws MissingResourceException for a
		// code with no three-letter form. A state of US-CA becomes CA, and A-B-C becomes B, since
		// only the second split part is kept.
		body = new ProfileCreateBody(AppUtils.capitalize(namePrefix.toLowerCase()), givenName, surName, emailAddress,
				password, phoneNumber, addressLine1, new Locale("", countryName).getISO3Country().toUpperCase(), stateProv.contains("-") ? stateProv.split("-")[1] : stateProv,
				cityName, postalCode, reformatedBirthDate);
	}
}
