/*
 * Serializes as a bwi:BwiInfo element whose bwi:ClientId child holds a fixed value.
 */
package unnamed;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "bwi:BwiInfo", strict = false)
class BwiInfo {
	@Element(name = "bwi:ClientId")
	private String clientId = "38";

}
