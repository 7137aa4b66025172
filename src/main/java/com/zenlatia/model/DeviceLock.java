/*
 * Gson maps the JSON keys "locked" and "mode" onto public fields, which the setters and getters
 * also expose. locked stays false until it is set.
 */
package com.zenlatia.model;

import com.google.gson.annotations.SerializedName;

public class DeviceLock {
	@SerializedName("locked")
	public boolean locked;
	@SerializedName("mode")
	public String mode;

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}

	public boolean getLocked() {
		return locked;
	}
	public String getMode() {
		return mode;
	}
}
