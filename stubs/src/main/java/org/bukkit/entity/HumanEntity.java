// Stand-in for the Bukkit API, not the real one: whoever clicks or closes an inventory.
package org.bukkit.entity;

public interface HumanEntity {
}
