// Stand-in for Bukkit's Chunk: a 16x16 column of a stand-in world that holds the entities standing in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public class Chunk {

	final List<Entity> entities = new ArrayList<>();
	boolean loaded;
	private final int x;
	private final int z;

	Chunk(int x, int z) {
		this.x = x;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getZ() {
		return z;
	}

	public Entity[] getEntities() {
		return entities.toArray(new Entity[0]);
	}
}
