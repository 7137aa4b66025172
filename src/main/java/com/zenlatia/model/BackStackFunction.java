/*
 * Declares one call that returns a boxed Boolean, which may be null.
 */
package com.zenlatia.model;

public interface BackStackFunction {
	Boolean call();
}
