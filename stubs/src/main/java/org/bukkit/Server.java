// Stand-in for Bukkit's Server: what the Bukkit facade hands on to the stand-in server.
package org.bukkit;

import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

	List<World> getWorlds();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	// Sends the message to every player and to the console.
	void broadcastMessage(String message);
}
