/*
 * Maps to a StateProv element whose StateCode attribute holds the given code.
 */
package unnamed;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

 @Root(name = "StateProv", strict = false)
class StateProvElement {

   @Attribute(name = "StateCode")
   String stateCode;

   StateProvElement(String stateCode) {
     this.stateCode = stateCode;
   }
}
