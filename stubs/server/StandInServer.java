package server;

import java.io.File;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server, the host of the plug-in: the plugins folder exists as on a server;
 * it reads the plug-in's plugin.yml, creates its main class and calls onEnable.
 */
public class StandInServer {

	public static Map<String, Object> description() {
		return new Yaml().load(StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
	}

	public static void start() throws ReflectiveOperationException {
		new File("plugins").mkdir();
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description().get("main")).getDeclaredConstructor().newInstance();
		plugin.onEnable();
	}

	public static void main(String[] args) throws ReflectiveOperationException {
		start();
	}
}
