/*
 * Forgot-password request element for Simple XML: four attributes in a fixed order, a
 * SendPasswordEmail flag fixed to "Y", and the membership id nested under
 * Profile/Customer/CustLoyalty.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "BWI_ForgotPasswordRQ", strict = false)
@Order(attributes = { "TimeStamp", "Target", "SequenceNmbr", "Version" })
class ForgotPasswordRequest {
    @Attribute(name = "Target") String target = "production";
    @Attribute(name = "Version") String version = "1";

    @Element(name = "SendPasswordEmail")
    private String sendPasswordEmail = "Y";
    @Attribute(name = "SequenceNmbr") String sequenceNumber;
    @Attribute(name = "TimeStamp") String timeStamp;
    // @Path nests MembershipID inside Profile, Customer and CustLoyalty elements, which are
    // created on write.
    @Path("Profile/Customer/CustLoyalty")
    @Element(name = "MembershipID")
    private String membershipId;

    // The sequence number and time stamp come from one Calendar reading, so both mark the same
    // instant. The time stamp is local time with a numeric zone offset such as +0100.
    ForgotPasswordRequest(String membershipID) {
        Calendar  c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sequenceNumber = String.valueOf(c.getTimeInMillis());
        timeStamp = sdf.format(c.getTime());
        this.membershipId = membershipID;
    }
}
