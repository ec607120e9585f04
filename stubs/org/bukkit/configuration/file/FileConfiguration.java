package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Bukkit's configuration and its options(). */
public class FileConfiguration {

	public Map<String, Object> values;

	public FileConfiguration options() {
		return this;
	}

	/**
	 * Empty: no defaults are kept, unlike Bukkit, where this copies defaults into saved values.
	 */
	public void copyDefaults(boolean copyDefaults) {
	}

	public boolean getBoolean(String key, boolean def) {
		return values.get(key) instanceof Boolean ? (Boolean) values.get(key) : def;
	}

	public String getString(String key, String def) {
		Object value = values.get(key);
		return value == null ? def : value.toString();
	}

	public List<String> getStringList(String key) {
		List<String> list = new ArrayList<>();
		for (Object item : (List<?>) values.getOrDefault(key, list)) {
			list.add(item.toString());
		}
		return list;
	}

	public void set(String key, Object value) {
		values.put(key, value);
	}
}
