// Stand-in for Bukkit's Player: a named player whose messages go to the stand-in server's console.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {

	private final String name;
	private final Consumer<String> console;
	private final Set<String> permissions = new HashSet<>();
	private boolean op;

	public Player(String name, Location location, Consumer<String> console) {
		super(EntityType.PLAYER, location);
		this.name = name;
		this.console = console;
	}

	public String getName() {
		return name;
	}

	@Override
	public void sendMessage(String message) {
		console.accept("[to " + name + "] " + message);
	}

	// An operator has every permission.
	public boolean hasPermission(String permission) {
		// Bukkit withholds from operators permissions whose default is false.
		return op || permissions.contains(permission);
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public void addPermission(String permission) {
		permissions.add(permission);
	}
}
