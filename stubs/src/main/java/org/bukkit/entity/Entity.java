// Stand-in for Bukkit's Entity: something standing at a fixed location of a stand-in world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Entity {

	private static int lastId;

	private final int id = ++lastId;
	private final UUID uniqueId = UUID.randomUUID();
	private final EntityType type;
	private final Location location;

	public Entity(EntityType type, Location location) {
		this.type = type;
		this.location = location;
	}

	public int getEntityId() {
		return id;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public EntityType getType() {
		return type;
	}

	public Location getLocation() {
		return location;
	}

	public void remove() {
		location.getWorld().removeEntity(this);
	}
}
