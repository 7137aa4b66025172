/*
 * Login request element made only of attributes: target and version are fixed, and the sequence
 * number and time stamp are set at construction.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**************************************************************************
 *
 * BWI_LoginRQ
 *
 **************************************************************************/

@Root(name = "BWI_LoginRQ", strict = false)
@Order(attributes = { "TimeStamp", "Target", "SequenceNmbr", "Version" })
class LoginRequest {
  @Attribute(name = "Target")
  String target = "production";
  @Attribute(name = "Version") String version = "1";
  @Attribute(name = "SequenceNmbr") String sequenceNumber;
  @Attribute(name = "TimeStamp") String timeStamp;

  // Both values come from one Calendar reading, so the millisecond sequence number and the
  // zone-offset time stamp mark the same instant.
  LoginRequest() {
    Calendar  c = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    sequenceNumber = String.valueOf(c.getTimeInMillis());
    timeStamp = sdf.format(c.getTime());
  }
}
