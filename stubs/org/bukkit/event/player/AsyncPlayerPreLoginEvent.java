/*
 * disallow ignores its Result and only stores the message, which stays null while login is
 * allowed.
 */
package org.bukkit.event.player;

import java.net.InetAddress;

/** Stand-in for Bukkit's AsyncPlayerPreLoginEvent. */
public class AsyncPlayerPreLoginEvent {

	public enum Result { KICK_OTHER }

	private final String name;
	private final InetAddress address;
	public String message;

	public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void disallow(Result result, String message) {
		this.message = message;
	}
}
