/*
 * Holds an id, a secret and an app id as private strings.
 */
package com.zenlatia.model;

public class Auth {
	private String id;
	private String secret;
	private String appid;
}
