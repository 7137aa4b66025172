/*
 * Carries the identification fields the backend asks for. Gson fills them from JSON keys that
 * match the field names, with idMethods taken from "id_methods". The object passes between Android
 * components as a Parcelable, and CREATOR rebuilds it through the private Parcel constructor.
 */
package com.zenlatia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Contains information sent by backend to tell app if it needs
 * to display input fields to help backend identify current user.
 */
public final class AskIdParams implements Parcelable {
	private String firstname;
	private String lastname;
	private String email;
	private String phone;
	private String roomnumber;
	@SerializedName("id_methods") private String idMethods;
	private boolean canskip;
	
	public static final Parcelable.Creator<AskIdParams> CREATOR = new Parcelable.Creator<AskIdParams>() {
		public AskIdParams createFromParcel(Parcel in) {
			return new AskIdParams(in);
		}

		public AskIdParams[] newArray(int size) {
			return new AskIdParams[size];
		}
	};
	
	public String getFirstname() {
		return firstname;
	}
	public String getLastname() {
		return lastname;
	}
	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public String getRoomnumber() {
		return roomnumber;
	}
	public boolean isSkippable() {
		return canskip;
	}
	
	@Override
	public String toString() {
		// Gives each field as a name:value pair, separated by tabs.
		return String.format("firstname:%s\tlastname:%s\temail:%s\tphone:%s\troomnumber:%s\tcanskip:%b", 
				firstname, lastname, email, phone, roomnumber, canskip);
	}

	public int describeContents() {
		return 0;
	}
	/**
	 * The private constructor reads the five strings and the flag back in this exact order, so
	 * adding or reordering a field means changing both methods together. canskip travels as one
	 * byte, 1 or 0.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(firstname);
		out.writeString(lastname);
		out.writeString(email);
		out.writeString(phone);
		out.writeString(roomnumber);
		out.writeByte((byte) (canskip ? 1 : 0));
	}
	private AskIdParams(Parcel in) {
		firstname = in.readString();
		lastname = in.readString();
		email = in.readString();
		phone = in.readString();
		roomnumber = in.readString();
		canskip = in.readByte() != 0;
	}
}
