/*
 * Returns a dialog result. TimePickerView ignores calls whose callerId isn't its own.
 */
package com.zenlatia.model;

import android.content.Intent;

public interface DialogCallback {
	void execute(int callerId, int resultCode, Intent data);
}
