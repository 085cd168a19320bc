// Stand-in for the Bukkit API, not the real one: the ways to click a slot.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, MIDDLE, SHIFT_RIGHT
}
