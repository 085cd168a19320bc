/*
 * Builds the plugin's chest-style menus and turns clicks in them into plugin actions or pending
 * chat input. The menus are a main menu, a paged friend list, incoming requests, an online-friend
 * picker and a 1–10 level picker. Each open method reads friend lists, names and levels from the
 * plugin's friend data and draws an inventory. onInventoryClick picks a per-menu handler by view
 * title, and that handler maps the clicked slot and click type to an action. A clicked friend is
 * found by matching the item's stripped display name against saved names. Per-player state lives
 * in three maps keyed by player UUID, which the utility methods let callers read and clear.
 */
package com.yourname.friendz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Registers itself as an event listener on construction, so one instance handles clicks and closes
 * for all players; building a second instance would register its handlers a second time.
 */
public class FriendZGUI implements Listener {
    
    private final FriendZ plugin;
    /**
     * Per player, what their next chat line is for: "ADD_FRIEND", "MESSAGE:" followed by a friend
     * UUID, or a bare friend UUID while the level menu is open. Unlike the other two maps this is
     * a ConcurrentHashMap, so reads and writes from other threads do not corrupt it.
     */
    private final Map<UUID, String> pendingInput = new ConcurrentHashMap<>();
    private final Map<UUID, String> guiType = new HashMap<>();
    /**
     * Last page shown by openFriendList for each player, stored after clamping; the friend-list
     * and level handlers reopen this page, or page 1 when there is no entry.
     */
    private final Map<UUID, Integer> currentPage = new HashMap<>();
    
    public FriendZGUI(FriendZ plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // Main menu GUI
    public void openMainMenu(Player player) {
        // 27 slots in three rows; the buttons sit at slots 10, 12, 14 and 16 in the middle row and
        // 22 in the bottom row, the same numbers handleMainMenuClick switches on.
        Inventory gui = Bukkit.createInventory(null, 27, ChatColor.AQUA + "FriendZ Menu");
        
        // Add Friend button
        ItemStack addFriend = new ItemStack(Material.EMERALD);
        ItemMeta addMeta = addFriend.getItemMeta();
        addMeta.setDisplayName(ChatColor.GREEN + "Send Friend Request");
        addMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "Send a friend request to a player",
            ChatColor.YELLOW + "Type the player's name in chat"
        ));
        addFriend.setItemMeta(addMeta);
        gui.setItem(10, addFriend);
        
        // Friend List button
        ItemStack friendList = new ItemStack(Material.BOOK);
        ItemMeta listMeta = friendList.getItemMeta();
        listMeta.setDisplayName(ChatColor.BLUE + "Friend List");
        listMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "View and manage your friends",
            ChatColor.YELLOW + "Click to open your friend list"
        ));
        friendList.setItemMeta(listMeta);
        gui.setItem(12, friendList);

        // Friend Requests button
        ItemStack friendRequests = new ItemStack(Material.PAPER);
        ItemMeta requestMeta = friendRequests.getItemMeta();
        
        // The count is taken from the plugin's pending set when the menu is drawn and is not
        // refreshed while the menu stays open.
        if (plugin.hasPendingRequests(player.getUniqueId())) {
            int requestCount = plugin.getPendingRequests(player.getUniqueId()).size();
            requestMeta.setDisplayName(ChatColor.YELLOW + "Friend Requests (" + requestCount + ")");
            requestMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "You have " + ChatColor.GREEN + requestCount + ChatColor.GRAY + " pending request(s)",
                ChatColor.YELLOW + "Click to view and manage requests"
            ));
            friendRequests.setType(Material.WRITABLE_BOOK);
        } else {
            requestMeta.setDisplayName(ChatColor.GRAY + "Friend Requests");
            requestMeta.setLore(Arrays.asList(
                ChatColor.GRAY + "No pending friend requests",
                ChatColor.YELLOW + "Click to view request history"
            ));
        }
        friendRequests.setItemMeta(requestMeta);
        gui.setItem(14, friendRequests);
        
        // Message Friend button
        ItemStack messageFriend = new ItemStack(Material.FEATHER);
        ItemMeta msgMeta = messageFriend.getItemMeta();
        msgMeta.setDisplayName(ChatColor.YELLOW + "Message Friend");
        msgMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "Send a message to a friend",
            ChatColor.YELLOW + "Click to select a friend to message"
        ));
        messageFriend.setItemMeta(msgMeta);
        gui.setItem(16, messageFriend);
        
        // Close button
        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.setDisplayName(ChatColor.RED + "Close");
        close.setItemMeta(closeMeta);
        gui.setItem(22, close);
        
        player.openInventory(gui);
    }

    // Friend list GUI with pagination
    public void openFriendList(Player player, int page) {
        UUID playerUUID = player.getUniqueId();
        // Friends are stored as UUID strings under "<uuid>.friends"; levels and display names sit
        // under ".levels." and ".names." keyed by those same strings.
        List<String> currentFriends = plugin.getFriendData().getStringList(playerUUID.toString() + ".friends");
        
        // With no friends, only a chat message is sent and no inventory opens, so whatever menu
        // was on screen stays there.
        if (currentFriends.isEmpty()) {
            player.sendMessage(plugin.getPrefix() + ChatColor.YELLOW + "You don't have any friends added yet.");
            return;
        }

        // Sort friends by friendship level (highest first)
        Map<String, Integer> friendLevels = new HashMap<>();
        // A missing level counts as 1. A UUID listed twice keeps a single level in the map but
        // still appears twice in the sorted list.
        for (String friendUUID : currentFriends) {
            int level = plugin.getFriendData().getInt(playerUUID.toString() + ".levels." + friendUUID, 1);
            friendLevels.put(friendUUID, level);
        }
        
        // Descending by level; Stream.sorted is stable on a list, so friends with equal levels
        // keep their stored order.
        List<String> sortedFriends = currentFriends.stream()
            .sorted(Comparator.comparing(friendLevels::get).reversed())
            .collect(Collectors.toList());

        // Pagination setup
        int friendsPerPage = 21;
        // 21 friends fill slots 0–20, the top three rows. Example: 45 friends gives ceil(45 /
        // 21.0) = 3 pages, and page 3 shows indices 42 to 44 in slots 0–2.
        int totalPages = (int) Math.ceil((double) sortedFriends.size() / friendsPerPage);
        
        // Clamps out-of-range requests, so the next-page handler can ask for page + 1 without
        // checking. totalPages is at least 1 here because the list is not empty.
        if (page > totalPages) page = totalPages;
        if (page < 1) page = 1;
        
        // Stored after clamping, so the handlers always reopen a page that exists.
        currentPage.put(playerUUID, page);
        
        Inventory gui = Bukkit.createInventory(null, 54, ChatColor.AQUA + "Friends (Page " + page + "/" + totalPages + ")");
        
        // Add friends to current page
        int startIndex = (page - 1) * friendsPerPage;
        int endIndex = Math.min(startIndex + friendsPerPage, sortedFriends.size());
        
        // slot restarts at 0 on every page while i walks the index into the whole sorted list.
        for (int i = startIndex, slot = 0; i < endIndex && slot < friendsPerPage; i++, slot++) {
            String friendUUID = sortedFriends.get(i);
            int level = friendLevels.get(friendUUID);
            // The name comes from the stored snapshot, not the live player; a friend with no saved
            // name shows as "Unknown".
            String name = plugin.getFriendData().getString(playerUUID.toString() + ".names." + friendUUID, "Unknown");
            
            // Check if friend is online by looking them up directly
            boolean isOnline = Bukkit.getPlayer(UUID.fromString(friendUUID)) != null;
            
            ItemStack friendItem = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) friendItem.getItemMeta();
            
            // If fetching or assigning the owner throws, the head becomes a concrete block, lime
            // when online and red when offline. skullMeta is then nulled, so the branch below
            // builds a plain ItemMeta for the new material.
            try {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(friendUUID));
                skullMeta.setOwningPlayer(offlinePlayer);
            } catch (Exception e) {
                // Fallback if player can't be found
                friendItem.setType(isOnline ? Material.LIME_CONCRETE : Material.RED_CONCRETE);
                skullMeta = null;
            }
            
            if (skullMeta != null) {
                ChatColor levelColor = plugin.getFriendshipLevelColor(level);
                skullMeta.setDisplayName(levelColor + name);
                
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Status: " + (isOnline ? ChatColor.GREEN + "Online" : ChatColor.RED + "Offline"));
                lore.add(ChatColor.GRAY + "Friendship Level: " + levelColor + level + "/10");
                
                // Add stars based on level
                String stars = "";
                // Filled stars are capped at 10, and the second loop pads with hollow stars up to
                // 10. Level 3 gives three ★ and seven ☆; level 12 gives ten ★ and no ☆.
                for (int j = 0; j < Math.min(level, 10); j++) stars += "★";
                for (int j = level; j < 10; j++) stars += "☆";
                lore.add(ChatColor.GRAY + "Rating: " + levelColor + stars);
                lore.add("");
                lore.add(ChatColor.YELLOW + "Left Click: Message");
                lore.add(ChatColor.YELLOW + "Right Click: Change Level");
                lore.add(ChatColor.YELLOW + "Middle Click: Chat Toggle");
                lore.add(ChatColor.YELLOW + "Shift+Right Click: Remove Friend");
                
                skullMeta.setLore(lore);
                friendItem.setItemMeta(skullMeta);
            } else {
                // Fallback item setup
                ItemMeta meta = friendItem.getItemMeta();
                ChatColor levelColor = plugin.getFriendshipLevelColor(level);
                meta.setDisplayName(levelColor + name);
                
                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "Status: " + (isOnline ? ChatColor.GREEN + "Online" : ChatColor.RED + "Offline"));
                lore.add(ChatColor.GRAY + "Friendship Level: " + levelColor + level + "/10");
                
                String stars = "";
                for (int j = 0; j < Math.min(level, 10); j++) stars += "★";
                for (int j = level; j < 10; j++) stars += "☆";
                lore.add(ChatColor.GRAY + "Rating: " + levelColor + stars);
                lore.add("");
                lore.add(ChatColor.YELLOW + "Left Click: Message");
                lore.add(ChatColor.YELLOW + "Right Click: Change Level");
                lore.add(ChatColor.YELLOW + "Middle Click: Chat Toggle");
                lore.add(ChatColor.YELLOW + "Shift+Right Click: Remove Friend");
                
                meta.setLore(lore);
                friendItem.setItemMeta(meta);
            }
            
            // handleFriendListClick later strips the colour from this display name and matches it
            // against saved names, so the text shown must equal the stored name.
            gui.setItem(slot, friendItem);
        }
        
        // Navigation buttons
        if (page > 1) {
            // Navigation uses the bottom row: previous at 45, back at 49, next at 53. An arrow
            // appears only when a page exists in that direction.
            ItemStack prevPage = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevPage.getItemMeta();
            prevMeta.setDisplayName(ChatColor.GREEN + "Previous Page");
            prevPage.setItemMeta(prevMeta);
            gui.setItem(45, prevPage);
        }
        
        if (page < totalPages) {
            ItemStack nextPage = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = nextPage.getItemMeta();
            nextMeta.setDisplayName(ChatColor.GREEN + "Next Page");
            nextPage.setItemMeta(nextMeta);
            gui.setItem(53, nextPage);
        }
        
        // Back button
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(ChatColor.RED + "Back to Main Menu");
        back.setItemMeta(backMeta);
        gui.setItem(49, back);
        
        player.openInventory(gui);
    }
    
    // Friend requests GUI
    public void openFriendRequests(Player player) {
        // Requests are drawn in the set's iteration order. Slots 0–44 hold at most 45 of them,
        // while the title still shows the full count.
        Set<UUID> requests = plugin.getPendingRequests(player.getUniqueId());
        
        if (requests.isEmpty()) {
            player.sendMessage(plugin.getPrefix() + ChatColor.YELLOW + "You have no pending friend requests.");
            return;
        }
        
        Inventory gui = Bukkit.createInventory(null, 54, ChatColor.YELLOW + "Friend Requests (" + requests.size() + ")");
        
        int slot = 0;
        for (UUID senderUUID : requests) {
            if (slot >= 45) break; // Only show first 45 requests
            
            // Sender names come from the server's offline-player record, not from friend data; a
            // sender with no name on record shows as "Unknown".
            OfflinePlayer senderPlayer = Bukkit.getOfflinePlayer(senderUUID);
            String senderName = senderPlayer.getName() != null ? senderPlayer.getName() : "Unknown";
            
            // Check if sender is online
            boolean isOnline = Bukkit.getPlayer(senderUUID) != null;
            
            ItemStack requestItem = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) requestItem.getItemMeta();
            
            // Same fallback as the friend list: a lime or red concrete block with a plain ItemMeta
            // when setting the owner throws.
            try {
                skullMeta.setOwningPlayer(senderPlayer);
            } catch (Exception e) {
                // Fallback if player can't be found
                requestItem.setType(isOnline ? Material.LIME_CONCRETE : Material.RED_CONCRETE);
                skullMeta = null;
            }
            
            if (skullMeta != null) {
                skullMeta.setDisplayName(ChatColor.YELLOW + senderName);
                skullMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Status: " + (isOnline ? ChatColor.GREEN + "Online" : ChatColor.RED + "Offline"),
                    ChatColor.GRAY + "Sent you a friend request",
                    "",
                    ChatColor.GREEN + "Left Click: Accept",
                    ChatColor.RED + "Right Click: Deny"
                ));
                requestItem.setItemMeta(skullMeta);
            } else {
                // Fallback item setup
                ItemMeta meta = requestItem.getItemMeta();
                meta.setDisplayName(ChatColor.YELLOW + senderName);
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Status: " + (isOnline ? ChatColor.GREEN + "Online" : ChatColor.RED + "Offline"),
                    ChatColor.GRAY + "Sent you a friend request",
                    "",
                    ChatColor.GREEN + "Left Click: Accept",
                    ChatColor.RED + "Right Click: Deny"
                ));
                requestItem.setItemMeta(meta);
            }
            
            gui.setItem(slot, requestItem);
            slot++;
        }
        
        // Back button
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(ChatColor.RED + "Back to Main Menu");
        back.setItemMeta(backMeta);
        gui.setItem(49, back);
        
        player.openInventory(gui);
    }
    
    // Message friend selection GUI
    public void openMessageFriendSelection(Player player) {
        UUID playerUUID = player.getUniqueId();
        // Only friends online right now are listed; Bukkit.getPlayer(UUID) returns null for
        // offline players, and isOnline is checked as well.
        List<String> currentFriends = plugin.getFriendData().getStringList(playerUUID.toString() + ".friends");
        
        if (currentFriends.isEmpty()) {
            player.sendMessage(plugin.getPrefix() + ChatColor.YELLOW + "You don't have any friends to message.");
            return;
        }
        
        // Filter friends by online status
        List<String> onlineFriends = new ArrayList<>();
        
        for (String friendUUID : currentFriends) {
            Player friendPlayer = Bukkit.getPlayer(UUID.fromString(friendUUID));
            if (friendPlayer != null && friendPlayer.isOnline()) {
                onlineFriends.add(friendUUID);
            }
        }
        
        // As with the empty friend list, no inventory opens; only a chat message is sent.
        if (onlineFriends.isEmpty()) {
            player.sendMessage(plugin.getPrefix() + ChatColor.YELLOW + "None of your friends are currently online.");
            return;
        }
        
        Inventory gui = Bukkit.createInventory(null, 54, ChatColor.YELLOW + "Select Friend to Message");
        
        int slot = 0;
        for (String friendUUID : onlineFriends) {
            // At most 45 online friends are shown, in stored friend order rather than sorted by
            // level.
            if (slot >= 45) break; // Only show first 45 friends
            
            String name = plugin.getFriendData().getString(playerUUID.toString() + ".names." + friendUUID, "Unknown");
            int level = plugin.getFriendData().getInt(playerUUID.toString() + ".levels." + friendUUID, 1);
            
            ItemStack friendItem = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) friendItem.getItemMeta();
            
            // The fallback is always lime concrete because every friend reaching this loop passed
            // the online check.
            try {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(friendUUID));
                skullMeta.setOwningPlayer(offlinePlayer);
            } catch (Exception e) {
                // Fallback if player can't be found
                friendItem.setType(Material.LIME_CONCRETE);
                skullMeta = null;
            }
            
            if (skullMeta != null) {
                ChatColor levelColor = plugin.getFriendshipLevelColor(level);
                // handleMessageSelectionClick strips the " (Online)" suffix again before matching
                // the name.
                skullMeta.setDisplayName(levelColor + name + ChatColor.GREEN + " (Online)");
                skullMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Friendship Level: " + levelColor + level + "/10",
                    "",
                    ChatColor.YELLOW + "Click to send a message"
                ));
                friendItem.setItemMeta(skullMeta);
            } else {
                // Fallback item setup
                ItemMeta meta = friendItem.getItemMeta();
                ChatColor levelColor = plugin.getFriendshipLevelColor(level);
                meta.setDisplayName(levelColor + name + ChatColor.GREEN + " (Online)");
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Friendship Level: " + levelColor + level + "/10",
                    "",
                    ChatColor.YELLOW + "Click to send a message"
                ));
                friendItem.setItemMeta(meta);
            }
            
            gui.setItem(slot, friendItem);
            slot++;
        }
        
        // Back button
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(ChatColor.RED + "Back to Main Menu");
        back.setItemMeta(backMeta);
        gui.setItem(49, back);
        
        player.openInventory(gui);
    }

    // Level selection GUI
    public void openLevelSelection(Player player, String friendUUID, String friendName) {
        // The friend's name is part of the title; onInventoryClick recognises this view by the
        // "Set Friendship Level:" text that precedes it.
        Inventory gui = Bukkit.createInventory(null, 27, ChatColor.GOLD + "Set Friendship Level: " + friendName);
        
        for (int level = 1; level <= 10; level++) {
            // The stack size equals the level, so the count on the icon reads as the level number.
            ItemStack levelItem = new ItemStack(Material.NETHER_STAR, level);
            ItemMeta meta = levelItem.getItemMeta();
            ChatColor levelColor = plugin.getFriendshipLevelColor(level);
            meta.setDisplayName(levelColor + "Level " + level);
            
            String stars = "";
            for (int j = 0; j < level; j++) stars += "★";
            for (int j = level; j < 10; j++) stars += "☆";
            
            meta.setLore(Arrays.asList(
                ChatColor.GRAY + "Rating: " + levelColor + stars,
                "",
                ChatColor.YELLOW + "Click to set friendship level to " + level
            ));
            levelItem.setItemMeta(meta);
            // level + 7 puts level 1 at slot 8 and level 10 at slot 17; handleLevelSelectionClick
            // turns the slot back into a level with slot − 7.
            gui.setItem(level + 7, levelItem); // Slots 8-17
        }
        
        // Store the friend we're ranking
        pendingInput.put(player.getUniqueId(), friendUUID);
        // The friend UUID is stored before openInventory. The close event for the previous view
        // does not match the level title, so this entry lasts until a level or Back is clicked or
        // this menu closes.
        guiType.put(player.getUniqueId(), "LEVEL_SELECTION");
        
        // Back button
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName(ChatColor.RED + "Back");
        back.setItemMeta(backMeta);
        gui.setItem(22, back);
        
        player.openInventory(gui);
    }

    // Event handlers
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players have menus to act on; clicks by any other entity are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        // Menus are identified by substrings of the view title, and the first match wins. Every
        // click is cancelled while a matching view is open, but only clicks on the menu itself act.
        String title = event.getView().getTitle();
        boolean inMenu = event.getClickedInventory() == event.getView().getTopInventory();
        
        if (title.contains("FriendZ Menu")) {
            event.setCancelled(true);
            if (inMenu) handleMainMenuClick(player, event.getSlot());
        } else if (title.contains("Friends (Page")) {
            event.setCancelled(true);
            if (inMenu) handleFriendListClick(player, event.getSlot(), event.getClick());
        } else if (title.contains("Select Friend to Message")) {
            event.setCancelled(true);
            if (inMenu) handleMessageSelectionClick(player, event.getSlot());
        } else if (title.contains("Set Friendship Level:")) {
            event.setCancelled(true);
            if (inMenu) handleLevelSelectionClick(player, event.getSlot());
        } else if (title.contains("Friend Requests")) {
            event.setCancelled(true);
            if (inMenu) handleFriendRequestClick(player, event.getSlot(), event.getClick());
        }
    }
    
    /**
     * Slots with no case, including empty ones, do nothing.
     */
    private void handleMainMenuClick(Player player, int slot) {
        switch (slot) {
            case 10:
                // Add friend
                player.closeInventory();
                player.sendMessage(plugin.getPrefix() + ChatColor.GREEN + "Type the name of the player you want to send a friend request to:");
                // The menu closes first so the player can type. The marker stays until
                // removePendingInput runs or a later menu action overwrites the entry.
                pendingInput.put(player.getUniqueId(), "ADD_FRIEND");
                break;
            case 12:
                // Friend list
                openFriendList(player, 1);
                break;
            case 14:
                // Friend requests
                openFriendRequests(player);
                break;
            case 16:
                // Message friend
                openMessageFriendSelection(player);
                break;
            case 22:
                // Close
                player.closeInventory();
                break;
        }
    }
    
    /**
     * Handles a click in the 54-slot friend list: navigation at 45, 49 and 53, and friend heads in
     * slots 0–20.
     */
    private void handleFriendListClick(Player player, int slot, ClickType clickType) {
        if (slot == 45) {
            // Previous page
            int page = currentPage.getOrDefault(player.getUniqueId(), 1);
            if (page > 1) {
                openFriendList(player, page - 1);
            }
        } else if (slot == 53) {
            // Next page
            int page = currentPage.getOrDefault(player.getUniqueId(), 1);
            // There is no upper check here because openFriendList clamps. A click on the empty
            // slot 53 of the last page just redraws that page.
            openFriendList(player, page + 1);
        } else if (slot == 49) {
            // Back to main menu
            openMainMenu(player);
        } else if (slot < 21) {
            // Friend item clicked
            ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
            if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return;
            
            // Colour codes are stripped so the text equals the stored name. If two friends share a
            // saved name, the one earlier in the friend list wins.
            String friendName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            UUID playerUUID = player.getUniqueId();
            
            // Find the friend UUID from the name
            List<String> currentFriends = plugin.getFriendData().getStringList(playerUUID.toString() + ".friends");
            String targetUUID = null;
            for (String friendUUID : currentFriends) {
                String savedName = plugin.getFriendData().getString(playerUUID.toString() + ".names." + friendUUID);
                if (savedName != null && savedName.equals(friendName)) {
                    targetUUID = friendUUID;
                    break;
                }
            }
            
            if (targetUUID == null) return;
            
            // Each action needs its exact click type; shift-left, double-click and other types
            // match no branch and do nothing.
            if (clickType == ClickType.LEFT) {
                // Left click: Message friend
                Player targetPlayer = Bukkit.getPlayer(UUID.fromString(targetUUID));
                if (targetPlayer != null && targetPlayer.isOnline()) {
                    player.closeInventory();
                    player.sendMessage(plugin.getPrefix() + ChatColor.GREEN + "Type your message to " + friendName + ":");
                    // Set only after the menu closes and only if the friend is online at click
                    // time; this replaces any earlier pending entry for the player.
                    pendingInput.put(player.getUniqueId(), "MESSAGE:" + targetUUID);
                } else {
                    player.sendMessage(plugin.getPrefix() + ChatColor.RED + friendName + " is not online.");
                }
            } else if (clickType == ClickType.RIGHT) {
                // Right click: Change friendship level
                openLevelSelection(player, targetUUID, friendName);
            } else if (clickType == ClickType.MIDDLE) {
                // Middle click: Toggle chat
                player.closeInventory();
                // Runs the msf toggle command as the player, passing the friend's stripped name as
                // the argument.
                player.performCommand("msf toggle " + friendName);
            } else if (clickType == ClickType.SHIFT_RIGHT) {
                // Shift + Right click: Remove friend
                plugin.handleRemoveFriendGUI(player, targetUUID, friendName);
                // The list is rebuilt after removal. If no friends remain, openFriendList only
                // sends a message and the current view stays open.
                openFriendList(player, currentPage.getOrDefault(player.getUniqueId(), 1));
            }
        }
    }
    
    /**
     * A request head is resolved by comparing its stripped display name with each sender's current
     * server name; the first match wins.
     */
    private void handleFriendRequestClick(Player player, int slot, ClickType clickType) {
        if (slot == 49) {
            // Back to main menu
            openMainMenu(player);
        } else if (slot < 45) {
            // Request item clicked
            ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
            if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return;
            
            String senderName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            
            // Find the sender UUID from the name
            Set<UUID> requests = plugin.getPendingRequests(player.getUniqueId());
            UUID senderUUID = null;
            for (UUID uuid : requests) {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                if (offlinePlayer.getName() != null && offlinePlayer.getName().equals(senderName)) {
                    senderUUID = uuid;
                    break;
                }
            }
            
            if (senderUUID == null) return;
            
            if (clickType == ClickType.LEFT) {
                // Accept request
                plugin.handleAcceptFriendRequest(player, senderUUID);
                // Redrawn after the action; if the pending set is then empty, only a chat message
                // is sent and the old view stays open.
                openFriendRequests(player); // Refresh the GUI
            } else if (clickType == ClickType.RIGHT) {
                // Deny request
                plugin.handleDenyFriendRequest(player, senderUUID);
                openFriendRequests(player); // Refresh the GUI
            }
        }
    }
    
    /**
     * Slot 49 returns to the main menu, and slots 0–44 hold online friends.
     */
    private void handleMessageSelectionClick(Player player, int slot) {
        if (slot == 49) {
            // Back to main menu
            openMainMenu(player);
        } else if (slot < 45) {
            // Friend item clicked
            ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
            if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return;
            
            // Example: a head titled "Alex (Online)" strips to "Alex", the form stored under
            // names.
            String friendName = ChatColor.stripColor(item.getItemMeta().getDisplayName()).replace(" (Online)", "");
            UUID playerUUID = player.getUniqueId();
            
            // Find the friend UUID from the name
            List<String> currentFriends = plugin.getFriendData().getStringList(playerUUID.toString() + ".friends");
            String targetUUID = null;
            for (String friendUUID : currentFriends) {
                String savedName = plugin.getFriendData().getString(playerUUID.toString() + ".names." + friendUUID);
                if (savedName != null && savedName.equals(friendName)) {
                    targetUUID = friendUUID;
                    break;
                }
            }
            
            // With no match, the menu stays open and nothing happens.
            if (targetUUID != null) {
                player.closeInventory();
                player.sendMessage(plugin.getPrefix() + ChatColor.GREEN + "Type your message to " + friendName + ":");
                pendingInput.put(player.getUniqueId(), "MESSAGE:" + targetUUID);
            }
        }
    }

    /**
     * Back is at slot 22 and the levels are at slots 8–17; any other slot is ignored.
     */
    private void handleLevelSelectionClick(Player player, int slot) {
        if (slot == 22) {
            // Back button
            pendingInput.remove(player.getUniqueId());
            guiType.remove(player.getUniqueId());
            openFriendList(player, currentPage.getOrDefault(player.getUniqueId(), 1));
        } else if (slot >= 8 && slot <= 17) {
            // Level selection
            int level = slot - 7; // Slots 8-17 correspond to levels 1-10
            // Example: a click on slot 12 gives level 5. The friend is the bare UUID stored by
            // openLevelSelection; without it the click is ignored.
            String friendUUID = pendingInput.get(player.getUniqueId());
            
            if (friendUUID != null) {
                plugin.handleRankFriendGUI(player, friendUUID, level);
                pendingInput.remove(player.getUniqueId());
                guiType.remove(player.getUniqueId());
                // The entries are cleared before the friend list reopens; closing this view would
                // clear them anyway through onInventoryClose.
                openFriendList(player, currentPage.getOrDefault(player.getUniqueId(), 1));
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        // Closing the level menu in any way drops the friend it was for, so the next chat line
        // is not swallowed as pending input.
        if (event.getView().getTitle().contains("Set Friendship Level:")) {
            pendingInput.remove(player.getUniqueId());
            guiType.remove(player.getUniqueId());
        }
    }

    // Utility methods
    public boolean hasPendingInput(Player player) {
        // True for any pending kind, including the bare friend UUID stored while the level menu is
        // open.
        return pendingInput.containsKey(player.getUniqueId());
    }

    public String getPendingInputType(Player player) {
        // Returns the raw stored value, or null when nothing is pending; prefixes such as
        // "MESSAGE:" are left in place.
        return pendingInput.get(player.getUniqueId());
    }

    /**
     * Clears all three per-player entries, so the next friend-list page lookup falls back to page
     * 1.
     */
    public void removePendingInput(Player player) {
        pendingInput.remove(player.getUniqueId());
        guiType.remove(player.getUniqueId());
        currentPage.remove(player.getUniqueId());
    }
}
