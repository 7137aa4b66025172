/*
 * Declares an empty type with no fields or methods.
 */
package com.zenlatia.model;

public class Place {
}
