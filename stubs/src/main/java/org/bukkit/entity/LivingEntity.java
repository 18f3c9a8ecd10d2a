// Stand-in for Bukkit's LivingEntity: a mob, a player or an armor stand.
package org.bukkit.entity;

import java.util.EnumSet;

import org.bukkit.Location;

public class LivingEntity extends Entity {

	public LivingEntity(EntityType type, Location location) {
		super(type, location);
	}

	// As on a server, animals (and players and armor stands, which are not mobs) stay when no player is near.
	public boolean getRemoveWhenFarAway() {
		return !EnumSet.of(EntityType.PLAYER, EntityType.ARMOR_STAND, EntityType.COW, EntityType.PIG, EntityType.SHEEP).contains(getType());
	}
}
