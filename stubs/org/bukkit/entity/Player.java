/*
 * The address always has port 0 here.
 */
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Stand-in for Bukkit's Player. */
public class Player {

	private final InetSocketAddress address;

	public Player(InetAddress address) {
		this.address = new InetSocketAddress(address, 0);
	}

	public InetSocketAddress getAddress() {
		return address;
	}
}
