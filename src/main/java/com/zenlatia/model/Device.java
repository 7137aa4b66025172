/*
 * Gson maps the JSON keys "id" and "secret" onto public fields, which the getters also return.
 */
package com.zenlatia.model;

import com.google.gson.annotations.SerializedName;

public class Device {
    @SerializedName("id") public String id;
    @SerializedName("secret") public String secret;

    public String getId() {
        return id;
    }
    public String getSecret() {
        return secret;
    }
}
