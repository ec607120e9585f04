/*
 * Records sent messages; permission checks ignore the name and return only the op flag.
 */
package org.bukkit.command;

import java.util.List;
import java.util.Vector;

/** Stand-in for Bukkit's CommandSender: prints and keeps its messages. */
public class CommandSender {

	public final List<String> messages = new Vector<>();
	private final boolean op;

	public CommandSender(boolean op) {
		this.op = op;
	}

	public void sendMessage(String message) {
		messages.add(message);
		System.out.println(message);
	}

	public boolean hasPermission(String name) {
		return op;
	}

	public boolean isOp() {
		return op;
	}
}
