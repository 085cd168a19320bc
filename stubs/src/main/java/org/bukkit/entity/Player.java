// Stand-in for the Bukkit API, not the real one: a player of the stand-in Server, who prints what
// they receive as "[NAME] ...".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Location location = new Location();
    private boolean online;
    private InventoryView openView;
    private final Inventory inventory = new Inventory(36, "Inventory");

    /** The UUID comes from the name, as on an offline-mode server, so it stays the same across restarts. */
    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /** Every permission FriendZ declares defaults to op. */
    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    public Location getLocation() {
        return location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound);
    }

    /** Closes the menu already open first, as a server does, then prints the new one. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(this, inventory);
        server.print("[" + name + "] menu " + openView.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                List<String> lore = meta.getLore();
                server.print("[" + name + "]   " + slot + ": " + item.getType() + " x" + item.getAmount() + " "
                        + meta.getDisplayName() + (lore == null ? "" : " " + lore));
            }
        }
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view != null) {
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Null while no menu is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** The command line without its leading slash. */
    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }
}
