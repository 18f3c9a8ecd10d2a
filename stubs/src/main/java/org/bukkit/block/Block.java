// Stand-in for Bukkit's Block: a block of a stand-in world with its type and its redstone current.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class Block {

	private final Location location;
	private Material type = Material.AIR;
	private int power;

	public Block(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = type;
	}

	public int getBlockPower() {
		return power;
	}

	public void setBlockPower(int power) {
		this.power = power;
	}
}
