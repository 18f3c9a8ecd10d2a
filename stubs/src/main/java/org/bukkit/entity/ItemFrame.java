// Stand-in for Bukkit's ItemFrame.
package org.bukkit.entity;

import org.bukkit.Location;

public class ItemFrame extends Entity {

	public ItemFrame(Location location) {
		super(EntityType.ITEM_FRAME, location);
	}
}
