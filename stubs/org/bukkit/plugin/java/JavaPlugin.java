package org.bukkit.plugin.java;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's JavaPlugin. */
public class JavaPlugin {

	private Server server;
	protected File dataFolder;
	private Path configFile;
	private final FileConfiguration config = new FileConfiguration();

	public void init(Server server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.configFile = new File(dataFolder, "config.yml").toPath();
	}

	public void onEnable() {
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return Logger.getLogger(dataFolder.getName());
	}

	public Command getCommand(String name) {
		return server.commands.get(name);
	}

	public FileConfiguration getConfig() {
		return config;
	}

	public void saveDefaultConfig() {
		dataFolder.mkdirs();
		if (!Files.exists(configFile)) {
			io(() -> Files.copy(getClass().getResourceAsStream("/config.yml"), configFile));
		}
	}

	public void reloadConfig() {
		// Replaces all values with the file's YAML and sets no defaults from the jar, unlike
		// Bukkit's reloadConfig.
		config.values = io(() -> new Yaml().load(new String(Files.readAllBytes(configFile))));
	}

	public void saveConfig() {
		io(() -> Files.write(configFile, new Yaml().dump(config.values).getBytes()));
	}

	protected static <T> T io(Callable<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
