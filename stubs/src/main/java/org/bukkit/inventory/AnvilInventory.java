// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    /** The name typed into the anvil's rename field. */
    String getRenameText();
}
