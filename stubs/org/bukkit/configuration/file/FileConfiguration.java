package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server API: a path is one whole key, so MySQL and MySQL.user are two keys
 * side by side; a missing key reads as false, null or 0. Saved as YAML through snakeyaml.
 */
public abstract class FileConfiguration {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public boolean contains(String path) {
		return values.containsKey(path);
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		Object value = values.get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(values, writer);
		}
	}
}
