// Stand-in for the Bukkit API, not the real one: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null for a player this server has never seen. */
    String getName();

    UUID getUniqueId();
}
