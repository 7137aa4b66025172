/*
 * Models a profile-creation request that Simple XML serializes. Four fields become root
 * attributes, and each @Path places a customer field under nested Profile/Customer elements. The
 * constructor stamps the sequence number and timestamp from one Calendar reading, copies the plain
 * strings, and wraps country, state and hotel code in element objects. Target, version and three
 * type codes keep fixed defaults.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "BWI_ProfileCreateRQ", strict = false)
@Order(attributes={"TimeStamp", "Target", "SequenceNmbr", "Version"},
		elements={"Profile/Customer/PersonName/NamePrefix"
				, "Profile/Customer/PersonName/GivenName"
				, "Profile/Customer/PersonName/SurName"
				, "Profile/Customer/Email/EmailType"
				, "Profile/Customer/Email/EmailAddress"
				, "Profile/Customer/Password"
				, "Profile/Customer/Telephone/PhoneLocationType"
				, "Profile/Customer/Address/Type"
				, "Profile/Customer/Address/AddressLine1"
				, "Profile/Customer/Address/CountryName"
				, "Profile/Customer/Address/StateProv"
				, "Profile/Customer/Address/CityName"
				, "Profile/Customer/Address/PostalCode"
				, "Profile/Customer/BirthDate"
				, "Profile/Customer/HotelCode"
		})
class ProfileCreateRequest {
	@Attribute(name = "Target")
	String target = "production";

	@Attribute(name = "Version")
	String version = "2.0";

	// Fixed codes, never set by the constructor.
	@Element(name = "EmailType")
	@Path("Profile/Customer/Email")
	String emailType = "9";
	@Element(name = "PhoneLocationType")
	@Path("Profile/Customer/Telephone")
	String phoneLocationType = "11";
	@Element(name = "Type")
	@Path("Profile/Customer/Address")
	String addressType = "3";

	@Attribute(name = "SequenceNmbr") String sequenceNumber;
	@Attribute(name = "TimeStamp") String timeStamp;
	@Element(name = "NamePrefix") @Path("Profile/Customer/PersonName") String namePrefix;
	@Element(name = "GivenName") @Path("Profile/Customer/PersonName")  String givenName;
	@Element(name = "SurName") @Path("Profile/Customer/PersonName")  String surName;
	@Element(name = "EmailAddress") @Path("Profile/Customer/Email")  String emailAddress;
	@Element(name = "Password") @Path("Profile/Customer")   String password;
	@Element(name = "PhoneNumber") @Path("Profile/Customer/Telephone")  String phoneNumber;
	@Element(name = "AddressLine1") @Path("Profile/Customer/Address")  String addressLine1;
	@Element(name = "CountryName") @Path("Profile/Customer/Address")
	CountryElement countryName;
	@Element(name = "StateProv") @Path("Profile/Customer/Address")
	StateProvElement stateProv;
	@Element(name = "CityName") @Path("Profile/Customer/Address")  String cityName;
	@Element(name = "PostalCode") @Path("Profile/Customer/Address")  String postalCode;
	@Element(name = "BirthDate") @Path("Profile/Customer")  String birthDate;
	@Element(name = "HotelCode") @Path("Profile/Customer")
	HotelCodeElement hotelCode;

	ProfileCreateRequest(String namePrefix, String givenName, String surName, String emailAddress, String password, String phoneNumber
			, String addressLine1, String countryName, String stateProv, String cityName, String postalCode, String birthDate){
		// One Calendar reading feeds both the sequence number and the timestamp, so they describe
		// the same instant.
		Calendar cal = Calendar.getInstance();
		// Z writes the zone as a numeric offset such as +0100, and the default locale and time
		// zone apply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		// Milliseconds since the epoch as decimal text, so two requests built in the same
		// millisecond share a number.
		this.sequenceNumber = String.valueOf(cal.getTimeInMillis());
		this.timeStamp = sdf.format(cal.getTime());
		this.namePrefix = namePrefix;
		this.givenName = givenName;
		this.surName = surName;
		this.emailAddress = emailAddress;
		this.password = password;
		this.phoneNumber = phoneNumber;
		this.addressLine1 = addressLine1;
		// The raw country and state strings go into wrapper elements; the hotel code wrapper takes
		// no argument.
		this.countryName = new CountryElement(countryName);
		this.stateProv = new StateProvElement(stateProv);
		this.cityName = cityName;
		this.postalCode = postalCode;
		this.birthDate = birthDate;
		this.hotelCode = new HotelCodeElement();
	}
}
