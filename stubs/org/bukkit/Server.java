/*
 * Unlike a real server, start loads only the plugin named in plugin.yml, plus Essentials when that
 * folder exists, and login calls every registered @EventHandler method directly with the event.
 */
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Minecraft server, its plugin manager and scheduler. */
public class Server {

	public final Map<String, Command> commands = new HashMap<>();
	private final Map<String, JavaPlugin> plugins = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<Method, Listener> handlers = new HashMap<>();
	private final File folder;

	public Server(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("plugins"));
		server.start();
		for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
			String[] words = in.nextLine().split(" +");
			if (words.length == 3 && words[0].equals("login")) {
				String message = server.login(words[1], words[2]).message;
				System.out.println(words[1] + (message == null ? " joined" : " was kicked: " + message));
			} else {
				server.dispatch(new CommandSender(true), String.join(" ", words));
			}
		}
		System.exit(0);
	}

	public void start() throws Exception {
		if (new File(folder, "Essentials").isDirectory()) {
			load("com.earth2me.essentials.Essentials", "Essentials");
		}
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		((Map<String, Map<String, String>>) description.get("commands")).forEach((name, properties) -> commands.put(name, new Command(name, properties.get("usage"))));
		load((String) description.get("main"), (String) description.get("name")).onEnable();
	}

	private JavaPlugin load(String main, String name) throws Exception {
		JavaPlugin plugin = (JavaPlugin) Class.forName(main).newInstance();
		plugin.init(this, new File(folder, name));
		plugins.put(name, plugin);
		return plugin;
	}

	public AsyncPlayerPreLoginEvent login(String name, String address) throws Exception {
		String[] parts = address.split("/");
		InetAddress inet = InetAddress.getByAddress(parts[0], InetAddress.getByName(parts[parts.length - 1]).getAddress());
		AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, inet);
		for (Method method : handlers.keySet()) {
			method.invoke(handlers.get(method), event);
		}
		if (event.message == null) {
			players.put(name.toLowerCase(), new Player(inet));
		}
		return event;
	}

	public void dispatch(CommandSender sender, String line) {
		String[] words = line.split(" ");
		Command command = commands.get(words[0]);
		if (command != null && !command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.usage);
		}
	}

	/**
	 * Returns the server itself, unlike Bukkit, which returns a separate PluginManager.
	 */
	public Server getPluginManager() {
		return this;
	}

	public Server getScheduler() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.put(method, listener);
			}
		}
	}

	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	public Player getPlayerExact(String name) {
		return players.get(name.toLowerCase());
	}

	/**
	 * Starts a new thread per task and ignores the plugin, unlike Bukkit's scheduler.
	 */
	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		new Thread(task).start();
	}
}
