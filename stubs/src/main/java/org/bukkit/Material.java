// Stand-in for Bukkit's Material: the blocks and items that ClearLag and the stand-in server name.
package org.bukkit;

public enum Material {
	AIR, STONE, DIRT, DIAMOND, SUGAR_CANE, BAMBOO, ARMOR_STAND, ITEM_FRAME
}
