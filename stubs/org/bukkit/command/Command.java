/*
 * The executor stays null until set, unlike Bukkit's PluginCommand, which falls back to its
 * plugin.
 */
package org.bukkit.command;

/** Stand-in for Bukkit's Command and PluginCommand. */
public class Command {

	private final String name;
	public final String usage;
	public CommandExecutor executor;

	public Command(String name, String usage) {
		this.name = name;
		this.usage = usage;
	}

	public String getName() {
		return name;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}
}
