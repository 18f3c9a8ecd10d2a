// Stand-in for Bukkit's BlockState: the type that a block is to take.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {

	private final Material type;

	public BlockState(Material type) {
		this.type = type;
	}

	public Material getType() {
		return type;
	}
}
