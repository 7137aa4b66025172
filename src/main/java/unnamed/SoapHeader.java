/*
 * SOAP env:Header that serializes one bwi:BwiInfo child, created with each header by the
 * package-private constructor.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(prefix = "env", reference = "http://schemas.xmlsoap.org/soap/envelope/")
@Root(name = "Header", strict=false)
public class SoapHeader {

	@Element(name = "bwi:BwiInfo")
	private BwiInfo bwiInfo =  new BwiInfo();

	SoapHeader() {
	}
}
