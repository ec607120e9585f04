/*
 * Holds only one fixed address, unlike the full Essentials user.
 */
package com.earth2me.essentials;

/** Stand-in for an Essentials user. */
public class User {

	private final String lastLoginAddress;

	public User(String lastLoginAddress) {
		this.lastLoginAddress = lastLoginAddress;
	}

	public String getLastLoginAddress() {
		return lastLoginAddress;
	}
}
