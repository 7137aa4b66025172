/*
 * Delivers one string result; TimePickerView sends its displayed time text.
 */
package com.zenlatia.model;

public interface Callback {
	void execute(String result);
}
