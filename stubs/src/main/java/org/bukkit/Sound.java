// Stand-in for the Bukkit API, not the real one: the sounds named by FriendZ's config defaults.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_BASS, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING,
    BLOCK_NOTE_BLOCK_CHIME
}
