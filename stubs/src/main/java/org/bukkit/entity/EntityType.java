// Stand-in for Bukkit's EntityType: the types ClearLag names, a few passive mobs and some that are not alive.
package org.bukkit.entity;

public enum EntityType {
	PLAYER, ARMOR_STAND, ITEM_FRAME(false), ITEM(false), ARROW(false), COW, PIG, SHEEP,
	ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, BLAZE, GHAST, MAGMA_CUBE, SLIME, PHANTOM,
	ENDER_DRAGON, WITHER, ELDER_GUARDIAN, GUARDIAN, STRAY, HUSK, DROWNED, ZOMBIFIED_PIGLIN, PIGLIN_BRUTE,
	HOGLIN, ZOGLIN, RAVAGER, PILLAGER, EVOKER, VINDICATOR, SHULKER, WITHER_SKELETON;

	private final boolean alive;

	EntityType() {
		this(true);
	}

	EntityType(boolean alive) {
		this.alive = alive;
	}

	public boolean isAlive() {
		return alive;
	}
}
