// Stand-in for Bukkit's FileConfiguration: values read from loaded YAML by dotted paths.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileConfiguration {

	private final Object root;

	public FileConfiguration(Object root) {
		this.root = root;
	}

	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map<?, ?> map ? map.get(key) : null;
		}
		return value;
	}

	public boolean getBoolean(String path, boolean def) {
		return get(path) instanceof Boolean value ? value : def;
	}

	public int getInt(String path, int def) {
		return get(path) instanceof Number value ? value.intValue() : def;
	}

	public double getDouble(String path, double def) {
		return get(path) instanceof Number value ? value.doubleValue() : def;
	}

	// A missing key gives an empty list.
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (get(path) instanceof List<?> values) {
			for (Object value : values) {
				// Keeps every entry as text, even a map, whereas Bukkit keeps only strings and
				// primitive wrappers.
				list.add(String.valueOf(value));
			}
		}
		return list;
	}
}
