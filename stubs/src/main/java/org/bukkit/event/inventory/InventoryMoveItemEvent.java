// Stand-in for Bukkit's InventoryMoveItemEvent: the stand-in server has no inventories and never fires it.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;

public class InventoryMoveItemEvent extends Event {
}
