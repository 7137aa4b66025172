/*
 * Maps to a CountryName element whose Code attribute holds the given code.
 */
package unnamed;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

 @Root(name = "CountryName", strict = false)
class CountryElement {

   @Attribute(name = "Code")
   String code;

   CountryElement(String code) {
     this.code = code;
   }
}
