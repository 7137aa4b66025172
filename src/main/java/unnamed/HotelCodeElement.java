/*
 * Empty HotelCode element with no attributes or content.
 */
package unnamed;

import org.simpleframework.xml.Root;

 @Root(name = "HotelCode", strict = false)
class HotelCodeElement {

   HotelCodeElement() {
  }
}
