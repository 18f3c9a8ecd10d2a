// Stand-in for Bukkit's JavaPlugin: a plug-in's main class with its config, commands and logger, set up by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

	private File dataFolder;
	private ClassLoader classLoader;
	private Map<String, PluginCommand> commands;
	private Logger logger;
	private FileConfiguration config;

	public void init(File dataFolder, ClassLoader classLoader, Map<String, PluginCommand> commands, Logger logger) {
		this.dataFolder = dataFolder;
		this.classLoader = classLoader;
		this.commands = commands;
		this.logger = logger;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	// Copies config.yml out of the plug-in's jar into its data folder when that file is missing.
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (!file.exists()) {
			try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
				dataFolder.mkdirs();
				Files.copy(in, file.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Unlike Bukkit, keys missing from the file get no defaults from the jar's config.yml here.
	 */
	public void reloadConfig() {
		File file = new File(dataFolder, "config.yml");
		try {
			config = new FileConfiguration(file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}
}
