/*
 * Bukkit plugin that refuses logins from addresses listed in DNS blacklists and gives admins a
 * command for manual checks and whitelist edits. The reload method copies the config into the flag
 * and list fields, which the async pre-login handler and the command both read. On pre-login, a
 * whitelisted name skips every check. Otherwise an optional reverse-hostname test runs, then
 * checkIP queries each configured server and, if enabled, the Project Honeypot list. The command
 * can reload the config, edit the whitelist (saving it back to the config), or run checkIP off the
 * main thread for an IP or a player's address.
 */
package com.cyridex.dnsbl;

import com.earth2me.essentials.Essentials;
import com.earth2me.essentials.User;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class AntiProxy extends JavaPlugin implements Listener, CommandExecutor {

	/**
	 * Null when the Essentials plugin is absent, and then the command rejects names of offline
	 * players.
	 */
	private Essentials essentials = null;

	/**
	 * Honeypot checks run only when this is true and honeypotKey is non-empty, because the key
	 * forms the first label of the query name.
	 */
	public boolean honeypot = false;
	public String honeypotKey="";
	/**
	 * When true, a login whose reverse hostname contains a fixed substring is refused before any
	 * blacklist query.
	 */
	public boolean hotspotShield = false;
	/**
	 * Copy-on-write lists let the async login thread iterate while commands change them.
	 */
	public CopyOnWriteArrayList<String> servers = new CopyOnWriteArrayList<>();
	/**
	 * Holds lowercase player names, and lookups lowercase the name first, so matching ignores
	 * case.
	 */
	public CopyOnWriteArrayList<String> whitelist = new CopyOnWriteArrayList<>();

	public void onEnable() {
		this.getServer().getPluginManager().registerEvents(this, this);
		this.getCommand("antiproxy").setExecutor(this);
		essentials = (Essentials) getServer().getPluginManager().getPlugin("Essentials");
		if (essentials!=null) {
			getLogger().info("Hooked into essentials");
		}
		// saveDefaultConfig writes the bundled config only when none exists. The fields keep their
		// initial values until reload reads the config.
		saveDefaultConfig();
		getConfig().options().copyDefaults(true);
		reload();
	}

	/** Lists are swapped in whole, so a login checked meanwhile never sees them empty. */
	private void reload(){
		reloadConfig();
		this.hotspotShield = getConfig().getBoolean("hotspotshield", false);
		this.honeypot = getConfig().getBoolean("honeypot", false);
		this.honeypotKey = getConfig().getString("honeypot-apikey", "");
		this.servers = new CopyOnWriteArrayList<>(getConfig().getStringList("servers"));
		this.whitelist = new CopyOnWriteArrayList<>(getConfig().getStringList("whitelist"));
	}

	@EventHandler
	public void preLogin(AsyncPlayerPreLoginEvent event) {
		if (whitelist.contains(event.getName().toLowerCase()))
			return;
		InetAddress inet = event.getAddress();
		// getHostName does a reverse DNS lookup, and this async event thread can afford to block
		// on it.
		if (hotspotShield && (inet.getHostName().toLowerCase().contains("anchorfree"))) {
			getLogger().info("Player: " + event.getName() + " tried to login with Hotspot Shield (" + inet.getHostName() + ").");
			event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "You are not allowed to join from this IP.");
			return;
		}
		String ip = inet.getHostAddress();
		// Only the flag is used here because checkIP logs listings itself. Any lookup failure
		// yields false, so the login goes ahead.
		Map.Entry<Boolean, String> result = checkIP(ip); //use the function's logging
		if (result.getKey()) {
			event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "You are not allowed to join from this IP.");
			return;
		}

	}

	@Override
	public boolean onCommand(final CommandSender sender, Command command, String label, String[] args) {
		if (command.getName().equalsIgnoreCase("antiproxy")) {
			// Without permission, or with no arguments, the method returns false, which Bukkit
			// treats as a usage failure.
			if ((sender.hasPermission("antiproxy.admin") || sender.isOp()) && args.length != 0) {
				// reload the configuration
				if (args[0].equalsIgnoreCase("reload")) {
					reload();
					getLogger().info("Reloaded config.");
					return true;
					// manage the whitelist
				} else if (args[0].equalsIgnoreCase("whitelist")) {
					if (args.length < 3) {
						sender.sendMessage("Currently whitelisted: " + StringUtils.join(whitelist, ", "));
						sender.sendMessage("usage: /antiproxy whitelist <add/remove> <player name>");
						return true;
					}
					if (args[1].equalsIgnoreCase("add")) {
						// Accepts only letters, digits, hyphens and underscores, checked on the
						// trimmed text.
						if (!args[2].trim().matches("[A-Za-z0-9-_]+")) {
							sender.sendMessage("Invalid username: " + args[2]);
							return true;
						}
						if (whitelist.contains(args[2].toLowerCase())) {
							sender.sendMessage(args[2] + " is already whitelisted.");
							return true;
						}
						whitelist.add(args[2].toLowerCase());
						// The whole list is written back and saved so the change is still there
						// after a reload or restart.
						getConfig().set("whitelist", whitelist);
						saveConfig();
						sender.sendMessage("Added " + args[2] + " to whitelist.");
						return true;
					} else if (args[1].equalsIgnoreCase("remove")) {
						if (!args[2].trim().matches("[A-Za-z0-9-_]+")) {
							sender.sendMessage("Invalid username: " + args[2]);
							return true;
						}
						if (!whitelist.contains(args[2].toLowerCase())) {
							sender.sendMessage(args[2] + " isn't whitelisted.");
							return true;
						}
						whitelist.remove(args[2].toLowerCase());
						getConfig().set("whitelist", whitelist);
						saveConfig();
						sender.sendMessage("Removed " + args[2] + " from whitelist.");
						return true;
					} else {
						sender.sendMessage("Currently whitelisted: " + StringUtils.join(whitelist, ", "));
						sender.sendMessage("usage: /antiproxy whitelist <add/remove> <player name>");
					}
					return true;
				}
				// An argument with no dot is taken as a player name. An online player gives their
				// current address, and otherwise Essentials supplies the last login address.
				if (!args[0].contains(".")) {
					Player player = getServer().getPlayerExact(args[0]);
					if (player == null) {
						if (essentials != null) {
							User user = essentials.getUser(args[0]);
							if (user==null) {
								sender.sendMessage("\""+args[0]+"\" is not an IP address or player not found.");
								return true;
							}
							args[0] = user.getLastLoginAddress();
						} else {
							sender.sendMessage("\""+args[0]+"\" is not an IP address / player is offline.");
							return true;
						}
					} else {
						args[0] = player.getAddress().getAddress().getHostAddress();
					}
				}

				final String ip = args[0];
				// DNS queries can block, so checkIP runs in an async task and sends its message to
				// the sender from there.
				getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
					@Override
					public void run() {
						Map.Entry<Boolean, String> result = checkIP(ip); //use the function's logging
						sender.sendMessage(result.getValue());
					}

				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if an ip address is listed in any of the DNS-based Blackhole lists.
	 *
	 * @param ip The IP address to check
	 * @return an entry whose key is true if found listed, with a message as value
	 */
	public Map.Entry<Boolean, String> checkIP(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (address.isLoopbackAddress()) { //don't wanna bother with checking for 127.0.0.1
				return new AbstractMap.SimpleEntry<>(false, "IP address was not found in any blacklist");
			}

			String[] split = address.getAddress().length == 16 ? String.format("%032x", new BigInteger(1, address.getAddress())).split("") : ip.split("\\."); //split via dots, IPv6 into hex digits
			StringBuilder lookup = new StringBuilder();
			for (int i = split.length - 1; i >= 0; i--) {
				lookup.append(split[i]);
				lookup.append(".");
			}
			String backwards = lookup.toString();
			for (String s : servers) { //direct dns lookup to blackhole
				// A null result means no answer, and any answer at all counts as a listing. The first
				// listing server stops the search.
				Record[] records = new Lookup(backwards + s, Type.ANY).run();
				if (records != null) {
					getLogger().info("IP address (" + ip + ") was found in " + s);
					return new AbstractMap.SimpleEntry<>(true, "IP address (" + ip + ") was found in " + s);
				}
			}

			if (honeypot && !honeypotKey.isEmpty()) {
				// The access key comes first, then the reversed address, all under the service's
				// fixed zone.
				Record[] records = new Lookup(honeypotKey + "." + backwards + "dnsbl.httpbl.org.", Type.ANY).run();
				if (records != null) {
					getLogger().info("IP address (" + ip + ") was found in Project Honeypot");
					return new AbstractMap.SimpleEntry<>(true, "IP address (" + ip + ") was found in Project Honeypot");
				}
			}

		} catch (Exception ignored) {
		}

		// Reached when no list answers, and also when resolving or querying throws, because the
		// catch swallows every exception.
		return new AbstractMap.SimpleEntry<>(false, "IP address was not found in any blacklist");
	}

}
