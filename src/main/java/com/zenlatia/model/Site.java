/*
 * Gson maps the JSON keys "name", "key", "address" and "telephone", and stores the last one in
 * phone.
 */
package com.zenlatia.model;

import com.google.gson.annotations.SerializedName;

public class Site {
	@SerializedName("name") public String name;
	@SerializedName("key") public String key;
	@SerializedName("address") public String address;
	@SerializedName("telephone") public String phone;
}
