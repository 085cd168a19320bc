// Stand-in for the Bukkit API, not the real one: the item types FriendZ's menus use.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, EMERALD, FEATHER, LIME_CONCRETE, NETHER_STAR, PAPER, PLAYER_HEAD, RED_CONCRETE,
    WRITABLE_BOOK
}
