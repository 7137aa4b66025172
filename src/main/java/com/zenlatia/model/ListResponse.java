/*
 * Gson fills itemsList from the JSON array under either "results" or "list".
 */
package com.zenlatia.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListResponse {
	@SerializedName(value = "results", alternate = "list") public List<? extends Object> itemsList; 
}
