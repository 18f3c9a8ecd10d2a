// Stand-in for Bukkit's World: chunks that load on first use, the entities in the loaded ones, and blocks.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public class World {

	private final String name;
	// Chunks are kept after they unload, so their entities come back when they load again.
	private final Map<String, Chunk> chunks = new HashMap<>();
	private final Map<Location, Block> blocks = new HashMap<>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Chunk getChunkAt(int x, int z) {
		Chunk chunk = chunks.computeIfAbsent(x + "," + z, key -> new Chunk(x, z));
		if (!chunk.loaded) {
			chunk.loaded = true;
			Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
		}
		return chunk;
	}

	public void unloadChunk(int x, int z) {
		Chunk chunk = chunks.get(x + "," + z);
		if (chunk != null && chunk.loaded) {
			Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
			chunk.loaded = false;
		}
	}

	public Chunk[] getLoadedChunks() {
		return chunks.values().stream().filter(chunk -> chunk.loaded).toArray(Chunk[]::new);
	}

	// A new list each call, so a caller may remove entities while looping.
	public List<Entity> getEntities() {
		List<Entity> entities = new ArrayList<>();
		for (Chunk chunk : getLoadedChunks()) {
			entities.addAll(chunk.entities);
		}
		return entities;
	}

	public List<LivingEntity> getLivingEntities() {
		return getEntities(LivingEntity.class);
	}

	public List<Player> getPlayers() {
		return getEntities(Player.class);
	}

	private <T> List<T> getEntities(Class<T> type) {
		return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
	}

	public Block getBlockAt(int x, int y, int z) {
		return blocks.computeIfAbsent(new Location(this, x, y, z), Block::new);
	}

	/**
	 * Drops exactly at the location and fires no spawn event; Bukkit scatters it slightly and
	 * fires ItemSpawnEvent.
	 */
	public Item dropItemNaturally(Location location, ItemStack item) {
		return addEntity(new Item(item, location));
	}

	public <T extends Entity> T addEntity(T entity) {
		entity.getLocation().getChunk().entities.add(entity);
		return entity;
	}

	public void removeEntity(Entity entity) {
		entity.getLocation().getChunk().entities.remove(entity);
	}
}
