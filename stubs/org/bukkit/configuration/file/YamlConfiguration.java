package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server API: a configuration read from a YAML file through snakeyaml.
 */
public class YamlConfiguration extends FileConfiguration {

	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration configuration = new YamlConfiguration();
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			Map<?, ?> values = new Yaml().load(reader);
			if(values != null) {
				values.forEach((key, value) -> configuration.set(String.valueOf(key), value));
			}
		} catch (IOException e) {
			// A missing file loads as an empty configuration.
		}
		return configuration;
	}
}
