package com.earth2me.essentials;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Essentials: a file plugins/Essentials/<name> holds a user's last login address. */
public class Essentials extends JavaPlugin {

	public User getUser(String name) {
		File file = new File(dataFolder, name.toLowerCase());
		return file.isFile() ? new User(io(() -> Files.readAllLines(file.toPath()).get(0))) : null;
	}
}
