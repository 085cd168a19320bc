/*
 * Runs a Bukkit friends plugin that handles friend requests, friend lists with per-friend levels,
 * direct messages between friends, and a chat mode that sends every chat line to one friend.
 * Lasting data sits in frienddata.yml, keyed by player UUID string, under ".friends" (a list of
 * UUID strings), ".levels.<uuid>" (an int) and ".names.<uuid>" (the last known name). Pending
 * requests, reply history and chat pairings live in in-memory maps that saveFriendData does not
 * write. Commands come in through onCommand, GUI actions call the public handle methods, and the
 * async chat listener sends a line either to a chat pairing or to a pending GUI input, with Bukkit
 * calls put back on the main thread. A friendship made by accepting a request is written on both
 * players' lists, but adds and removals through the other handlers change only the caller's list.
 */
package com.yourname.friendz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class FriendZ extends JavaPlugin implements Listener {
    /**
     * Set by loadFriendData and reused by every saveFriendData call, so a reload rebuilds it
     * before the next write.
     */
    private File friendDataFile;
    /**
     * Live YAML tree for all players; every handler reads and edits it in place, and changes reach
     * disk only when saveFriendData runs.
     */
    private FileConfiguration friendData;
    /**
     * Held with '&' colour codes already turned into section-sign codes, so it can be joined
     * straight onto chat strings.
     */
    private String prefix;
    /**
     * Maps a recipient to the senders who messaged them, in order; each direct message appends one
     * entry, and "/msf r" replies to the last element.
     */
    private Map<UUID, List<UUID>> msgReplies = new HashMap<>();
    /**
     * Keyed by the player who received the request; the set holds the UUIDs of the players who
     * sent it.
     */
    private Map<UUID, Set<UUID>> friendRequests = new HashMap<>(); // Track pending friend requests
    /**
     * Maps a sender to the friend their chat is redirected to; a concurrent map because the async
     * chat thread reads and removes entries while commands on the main thread add them.
     */
    private Map<UUID, UUID> chatToggle = new ConcurrentHashMap<>(); // Track chat toggle pairs
    /**
     * When false, onPlayerJoin returns at once and no login notices are sent.
     */
    private boolean notifyFriendJoin;
    /**
     * Cap on the size of a player's own ".friends" list, checked before sending a request or
     * adding directly, unless the player has friendz.bypasslimit.
     */
    private int maxFriends;
    /**
     * Built in onEnable after the data is loaded; it tracks which players owe a typed chat answer
     * to a GUI prompt.
     */
    private FriendZGUI guiHandler;
    
    // Sound settings
    private String friendAddedSound;
    /**
     * Each sound setting holds the name of a Sound enum constant, or "NONE" to stay silent;
     * playSound resolves it each time it plays.
     */
    private String friendRemovedSound;
    private String messageReceivedSound;
    private String requestSentSound;
    private String requestReceivedSound;

    /**
     * Order matters: saveDefaultConfig writes config.yml if it is missing so loadConfig reads real
     * values, and friend data is loaded before listeners and commands are registered, so no
     * handler sees a null friendData. Each of the three command names must be declared in the
     * plugin descriptor, because getCommand returns null for an undeclared command.
     */
    @Override
    public void onEnable() {
        // Setup files
        saveDefaultConfig();
        loadConfig();
        loadFriendData();
        
        // Initialize GUI handler
        guiHandler = new FriendZGUI(this);
        
        // Register listeners and commands
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("friend").setExecutor(this);
        getCommand("msf").setExecutor(this);
        getCommand("friendz").setExecutor(this);
        
        getLogger().info("FriendZ has been enabled!");
    }

    /**
     * Writes only the YAML friend data; pending requests, reply lists and chat pairings are not
     * saved.
     */
    @Override
    public void onDisable() {
        // Save data on disable
        saveFriendData();
        getLogger().info("FriendZ has been disabled!");
    }
    
    /**
     * Copies config values into fields so the handlers don't read the config each time; a missing
     * key falls back to the default given here, for example max-friends becomes 100.
     */
    private void loadConfig() {
        FileConfiguration config = getConfig();
        // The default "&b[FriendZ] &r" becomes an aqua tag followed by a reset code, so the
        // message text after it starts unstyled.
        prefix = ChatColor.translateAlternateColorCodes('&', config.getString("prefix", "&b[FriendZ] &r"));
        notifyFriendJoin = config.getBoolean("notify-friend-join", true);
        maxFriends = config.getInt("max-friends", 100);
        
        // Load sound settings
        friendAddedSound = config.getString("sounds.friend-added", "ENTITY_EXPERIENCE_ORB_PICKUP");
        friendRemovedSound = config.getString("sounds.friend-removed", "BLOCK_NOTE_BLOCK_BASS");
        messageReceivedSound = config.getString("sounds.message-received", "ENTITY_PLAYER_LEVELUP");
        requestSentSound = config.getString("sounds.request-sent", "BLOCK_NOTE_BLOCK_PLING");
        requestReceivedSound = config.getString("sounds.request-received", "BLOCK_NOTE_BLOCK_CHIME");
    }
    
    /**
     * On first run it creates the data folder and copies the bundled frienddata.yml out of the
     * plugin jar without overwriting anything, then parses the file into friendData.
     */
    private void loadFriendData() {
        friendDataFile = new File(getDataFolder(), "frienddata.yml");
        if (!friendDataFile.exists()) {
            friendDataFile.getParentFile().mkdirs();
            saveResource("frienddata.yml", false);
        }
        friendData = YamlConfiguration.loadConfiguration(friendDataFile);
    }
    
    /**
     * A failed write is logged and swallowed, so callers carry on and the in-memory data stays
     * newer than the file.
     */
    private void saveFriendData() {
        try {
            friendData.save(friendDataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save friend data!");
            e.printStackTrace();
        }
    }
    
    // Event handler for player join
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The setting is read from the field set at load or reload, so a change takes effect only
        // after "/friendz reload".
        if (!notifyFriendJoin) return;
        
        Player joiningPlayer = event.getPlayer();
        UUID joiningPlayerUUID = joiningPlayer.getUniqueId();
        
        // Check all online players to see if they're friends with the joining player
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Skip comparing player to themselves
            if (onlinePlayer.equals(joiningPlayer)) continue;
            
            // Only the online player's list is checked, so after a one-sided add both notices
            // appear only when the online player is the one who listed the joiner; the colour
            // comes from that player's level for the joiner.
            UUID onlinePlayerUUID = onlinePlayer.getUniqueId();
            
            // Check if these players are friends
            if (areFriends(onlinePlayerUUID, joiningPlayerUUID)) {
                // Get the friendship level to determine color
                int level = getFriendshipLevel(onlinePlayerUUID, joiningPlayerUUID);
                ChatColor levelColor = getFriendshipLevelColor(level);
                
                // Notify the online player
                onlinePlayer.sendMessage(prefix + ChatColor.GREEN + "Your friend " + 
                                         levelColor + joiningPlayer.getName() + 
                                         ChatColor.GREEN + " just logged in!");
                
                // Notify the joining player
                joiningPlayer.sendMessage(prefix + ChatColor.GREEN + "Your friend " + 
                                         levelColor + onlinePlayer.getName() + 
                                         ChatColor.GREEN + " is currently online!");
            }
        }
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Runs on the async chat thread. A chat pairing is handled before GUI input, so a paired
        // player's line is never read as a GUI answer.
        Player player = event.getPlayer();
        
        // Check if player has chat toggle active
        if (chatToggle.containsKey(player.getUniqueId())) {
            // The target is looked up again on every line, so a friend who has logged off is
            // caught here rather than when the pairing was made.
            UUID targetUUID = chatToggle.get(player.getUniqueId());
            Player targetPlayer = Bukkit.getPlayer(targetUUID);
            
            // Check if target is online
            if (targetPlayer != null && targetPlayer.isOnline()) {
                // Cancelling keeps the line out of public chat; it is only done while the paired
                // friend is online.
                event.setCancelled(true);
                String message = event.getMessage();
                
                // Handle exiting the toggle with "!exit", "!quit" or "!stop"
                if (message.equalsIgnoreCase("!exit") || 
                    message.equalsIgnoreCase("!quit") || 
                    message.equalsIgnoreCase("!stop")) {
                    chatToggle.remove(player.getUniqueId());
                    player.sendMessage(prefix + ChatColor.YELLOW + "Chat toggle disabled. You're now back to normal chat.");
                    return;
                }
                
                // Send message to target player on the main thread
                Bukkit.getScheduler().runTask(this, () -> {
                    sendDirectMessage(player, targetPlayer, message);
                });
                return;
            } else {
                // Player is offline, disable toggle
                chatToggle.remove(player.getUniqueId());
                player.sendMessage(prefix + ChatColor.RED + "Your chat friend went offline. Chat toggle disabled.");
            }
        }
        
        // Check if player has a pending input request from the GUI
        if (guiHandler.hasPendingInput(player)) {
            // inputType and the message are captured here, before scheduling, because the task
            // runs later on the main thread.
            event.setCancelled(true);
            String inputType = guiHandler.getPendingInputType(player);
            String message = event.getMessage();
            
            // The pending entry is cleared inside the task after handling, so an input type
            // matching none of the three branches is dropped quietly.
            Bukkit.getScheduler().runTask(this, () -> {
                // Process input based on type
                if (inputType.equals("ADD_FRIEND")) {
                    handleSendFriendRequest(player, message);
                } else if (inputType.equals("REMOVE_FRIEND")) {
                    handleRemoveFriend(player, message);
                } else if (inputType.startsWith("MESSAGE:")) {
                    // "MESSAGE:" is 8 characters long, so for "MESSAGE:<uuid>" substring(8) leaves
                    // just the UUID string of the friend to message.
                    String targetUUID = inputType.substring(8);
                    handleMessageFriendGUI(player, targetUUID, message);
                }
                
                // Remove the pending input
                guiHandler.removePendingInput(player);
            });
        }
    }
    
    // Helper method to check if two players are friends
    private boolean areFriends(UUID player1, UUID player2) {
        // Check if player1 has player2 as a friend
        List<String> player1Friends = friendData.getStringList(player1.toString() + ".friends");
        // Checks a single direction, so it answers whether player1's list holds player2, whatever
        // player2's list says.
        return player1Friends.contains(player2.toString());
    }
    
    // Helper method to get the friendship level between two players
    private int getFriendshipLevel(UUID player1, UUID player2) {
        // A friend with no stored level counts as level 1, the same value that addFriendship and
        // handleAddFriend write.
        return friendData.getInt(player1.toString() + ".levels." + player2.toString(), 1);
    }
    
    // Helper method to get color based on friendship level
    public ChatColor getFriendshipLevelColor(int level) {
        // Thresholds are checked from the top down: level 8 fails ">= 10" and passes ">= 7", so it
        // is LIGHT_PURPLE; levels 3, 0 and negative values all fall to GREEN.
        if (level >= 10) return ChatColor.GOLD;        // Best friends
        else if (level >= 7) return ChatColor.LIGHT_PURPLE; // Close friends
        else if (level >= 4) return ChatColor.AQUA;        // Good friends
        else return ChatColor.GREEN;                      // Casual friends
    }
    
    // Helper method to play sounds
    private void playSound(Player player, String soundName) {
        // "NONE" is matched case-insensitively, but Sound.valueOf below is case-sensitive, so a
        // lower-case name such as "entity_player_levelup" plays nothing and raises no error.
        if (soundName == null || soundName.equalsIgnoreCase("NONE")) {
            return;
        }
        
        try {
            Sound sound = Sound.valueOf(soundName);
            // Plays at the player's own location at full volume and normal pitch, so only that
            // player is meant to hear it.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            // Invalid sound name, don't play anything
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are turned away first, because every branch below needs a
        // Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(prefix + ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (command.getName().equalsIgnoreCase("friend")) {
            // Open GUI with main command
            guiHandler.openMainMenu(player);
            return true;
        }
        else if (command.getName().equalsIgnoreCase("msf")) {
            // "/msf" alone shows usage; a first argument of "toggle" is taken as the sub-command
            // even when a player has that name.
            if (args.length == 0) {
                player.sendMessage(prefix + ChatColor.RED + "Usage: /msf <player> <message> OR /msf toggle <player>");
                return true;
            }
            
            // Check for toggle command
            if (args[0].equalsIgnoreCase("toggle")) {
                if (args.length < 2) {
                    player.sendMessage(prefix + ChatColor.RED + "Usage: /msf toggle <player>");
                    return true;
                }
                return handleChatToggle(player, args[1]);
            }
            
            // Regular message command
            if (args.length < 2) {
                player.sendMessage(prefix + ChatColor.RED + "Usage: /msf <player> <message>");
                return true;
            }
            
            // The first argument is the target and the rest are joined with spaces, so ["abc",
            // "hi", "there"] gives target "abc" and message "hi there"; the target "r" means
            // reply.
            String targetName = args[0];
            StringBuilder message = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                message.append(args[i]).append(" ");
            }
            
            return handleMessageFriendCommand(player, targetName, message.toString().trim());
        }
        else if (command.getName().equalsIgnoreCase("friendz")) {
            if (args.length == 0) {
                player.sendMessage(ChatColor.AQUA + "===== FriendZ Plugin =====");
                player.sendMessage(ChatColor.GREEN + "Version: " + getDescription().getVersion());
                player.sendMessage(ChatColor.GREEN + "Commands: /friend (opens GUI), /msf <player> <message>, /msf toggle <player>");
                player.sendMessage(ChatColor.GREEN + "Type '/friend' to open the GUI");
                return true;
            }
            
            // Without friendz.admin, or with any other argument, this falls through to return
            // false, which makes Bukkit show the usage text from the plugin descriptor.
            if (args[0].equalsIgnoreCase("reload") && player.hasPermission("friendz.admin")) {
                reloadConfig();
                loadConfig();
                // Friend data is saved before it is reloaded, so in-memory edits are written out
                // before the file is read back over them.
                saveFriendData();
                loadFriendData();
                player.sendMessage(prefix + ChatColor.GREEN + "FriendZ configuration reloaded!");
                return true;
            }
        }
        
        return false;
    }
    
    // Send a friend request instead of immediately adding
    public boolean handleSendFriendRequest(Player player, String targetName) {
        UUID playerUUID = player.getUniqueId();
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Check if player already has max friends
        if (currentFriends.size() >= maxFriends && !player.hasPermission("friendz.bypasslimit")) {
            player.sendMessage(prefix + ChatColor.RED + "You've reached the maximum number of friends (" + maxFriends + ").");
            return true;
        }
        
        // Try to find target player by name (with case insensitivity)
        UUID targetUUID = null;
        String exactName = null;
        
        // First check online players (exact match)
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        
        // When the target is found only through the offline scan, targetPlayer stays null, so no
        // live notice is sent below even if the target is online.
        if (targetPlayer == null) {
            // Try to find an offline player with case-insensitive match
            for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(targetName)) {
                    targetUUID = offlinePlayer.getUniqueId();
                    exactName = offlinePlayer.getName();
                    break;
                }
            }
        } else {
            targetUUID = targetPlayer.getUniqueId();
            exactName = targetPlayer.getName();
        }
        
        if (targetUUID == null) {
            player.sendMessage(prefix + ChatColor.RED + "Player not found.");
            return true;
        }
        
        // Check if trying to add self
        if (targetUUID.equals(playerUUID)) {
            player.sendMessage(prefix + ChatColor.RED + "You cannot send a friend request to yourself.");
            return true;
        }
        
        // Check if already friends
        if (currentFriends.contains(targetUUID.toString())) {
            player.sendMessage(prefix + ChatColor.YELLOW + "You are already friends with " + exactName + ".");
            return true;
        }
        
        // Add to pending requests
        Set<UUID> targetRequests = friendRequests.computeIfAbsent(targetUUID, k -> new HashSet<>());
        if (targetRequests.contains(playerUUID)) {
            player.sendMessage(prefix + ChatColor.YELLOW + "You've already sent a friend request to " + exactName + ".");
            return true;
        }
        
        targetRequests.add(playerUUID);
        player.sendMessage(prefix + ChatColor.GREEN + "Friend request sent to " + ChatColor.AQUA + exactName + ChatColor.GREEN + "!");
        playSound(player, requestSentSound);
        
        // Notify target player if online
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetPlayer.sendMessage(prefix + ChatColor.AQUA + player.getName() + ChatColor.GREEN + " has sent you a friend request!");
            targetPlayer.sendMessage(prefix + ChatColor.YELLOW + "Type " + ChatColor.WHITE + "/friend" + ChatColor.YELLOW + " to accept or deny requests.");
            playSound(targetPlayer, requestReceivedSound);
        }
        
        return true;
    }
    
    // Accept a friend request
    public boolean handleAcceptFriendRequest(Player player, UUID senderUUID) {
        UUID playerUUID = player.getUniqueId();
        
        Set<UUID> playerRequests = friendRequests.get(playerUUID);
        if (playerRequests != null && playerRequests.contains(senderUUID)) {
            // Remove from pending requests
            playerRequests.remove(senderUUID);
            // The empty set is removed so hasPendingRequests and the map stay in step with no
            // leftover keys.
            if (playerRequests.isEmpty()) {
                friendRequests.remove(playerUUID);
            }
            
            // Add to friends lists for both players
            addFriendship(playerUUID, senderUUID);
            addFriendship(senderUUID, playerUUID);
            
            OfflinePlayer senderPlayer = Bukkit.getOfflinePlayer(senderUUID);
            // getOfflinePlayer may have no name for a UUID the server has never seen, so "Unknown"
            // is shown then.
            String senderName = senderPlayer.getName() != null ? senderPlayer.getName() : "Unknown";
            
            player.sendMessage(prefix + ChatColor.GREEN + "You are now friends with " + ChatColor.AQUA + senderName + ChatColor.GREEN + "!");
            playSound(player, friendAddedSound);
            
            Player onlineSender = Bukkit.getPlayer(senderUUID);
            if (onlineSender != null && onlineSender.isOnline()) {
                onlineSender.sendMessage(prefix + ChatColor.AQUA + player.getName() + ChatColor.GREEN + " accepted your friend request!");
                playSound(onlineSender, friendAddedSound);
            }
            
            return true;
        }
        
        player.sendMessage(prefix + ChatColor.RED + "No friend request found from this player.");
        // Returns false after telling the player, which lets a caller tell a missing request apart
        // from a handled one.
        return false;
    }
    
    // Deny a friend request
    public boolean handleDenyFriendRequest(Player player, UUID senderUUID) {
        UUID playerUUID = player.getUniqueId();
        
        Set<UUID> playerRequests = friendRequests.get(playerUUID);
        if (playerRequests != null && playerRequests.contains(senderUUID)) {
            // Remove from pending requests
            playerRequests.remove(senderUUID);
            if (playerRequests.isEmpty()) {
                friendRequests.remove(playerUUID);
            }
            
            OfflinePlayer senderPlayer = Bukkit.getOfflinePlayer(senderUUID);
            String senderName = senderPlayer.getName() != null ? senderPlayer.getName() : "Unknown";
            
            player.sendMessage(prefix + ChatColor.YELLOW + "You denied the friend request from " + ChatColor.AQUA + senderName + ChatColor.YELLOW + ".");
            
            Player onlineSender = Bukkit.getPlayer(senderUUID);
            if (onlineSender != null && onlineSender.isOnline()) {
                onlineSender.sendMessage(prefix + ChatColor.AQUA + player.getName() + ChatColor.YELLOW + " denied your friend request.");
            }
            
            return true;
        }
        
        player.sendMessage(prefix + ChatColor.RED + "No friend request found from this player.");
        return false;
    }
    
    // Helper to add friendship
    private void addFriendship(UUID player1, UUID player2) {
        List<String> friends = friendData.getStringList(player1.toString() + ".friends");
        if (!friends.contains(player2.toString())) {
            friends.add(player2.toString());
            friendData.set(player1.toString() + ".friends", friends);
            friendData.set(player1.toString() + ".levels." + player2.toString(), 1);
            
            // Store the name too
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player2);
            String name = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
            friendData.set(player1.toString() + ".names." + player2.toString(), name);
            
            saveFriendData();
        }
    }
    
    // Handle the chat toggle feature
    private boolean handleChatToggle(Player player, String targetName) {
        UUID playerUUID = player.getUniqueId();
        
        // Check if already toggled
        if (chatToggle.containsKey(playerUUID)) {
            chatToggle.remove(playerUUID);
            player.sendMessage(prefix + ChatColor.YELLOW + "Chat toggle disabled. You're now back to normal chat.");
            return true;
        }
        
        // Find the target player
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        UUID targetUUID = null;
        
        // If the exact name is not online, saved friend names are matched case-insensitively, so a
        // friend can be named as they were stored; only a match that is online now is used.
        if (targetPlayer == null || !targetPlayer.isOnline()) {
            // Check if this is a friend name we know
            List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
            
            for (String friendUUID : currentFriends) {
                String savedName = friendData.getString(playerUUID.toString() + ".names." + friendUUID);
                if (savedName != null && savedName.equalsIgnoreCase(targetName)) {
                    // Found the friend, check if they're online
                    Player possibleTarget = Bukkit.getPlayer(UUID.fromString(friendUUID));
                    if (possibleTarget != null && possibleTarget.isOnline()) {
                        targetPlayer = possibleTarget;
                        targetUUID = possibleTarget.getUniqueId();
                        break;
                    }
                }
            }
        } else {
            targetUUID = targetPlayer.getUniqueId();
        }
        
        if (targetUUID == null) {
            player.sendMessage(prefix + ChatColor.RED + "Player not found or not online.");
            return true;
        }
        
        // Check if they're friends
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        // Friendship is checked only from this player's list, so a friend added one-sidedly can
        // still be paired with.
        if (!currentFriends.contains(targetUUID.toString())) {
            player.sendMessage(prefix + ChatColor.RED + "You can only chat toggle with your friends.");
            return true;
        }
        
        // Enable chat toggle
        chatToggle.put(playerUUID, targetUUID);
        
        int level = getFriendshipLevel(playerUUID, targetUUID);
        ChatColor levelColor = getFriendshipLevelColor(level);
        
        // targetPlayer is non-null here because targetUUID is set only together with an online
        // targetPlayer.
        player.sendMessage(prefix + ChatColor.GREEN + "Chat toggle enabled with " + 
                          levelColor + targetPlayer.getName() + ChatColor.GREEN + "!");
        player.sendMessage(prefix + ChatColor.YELLOW + "All your messages will now be sent to them. " +
                          "Type " + ChatColor.WHITE + "!exit" + ChatColor.YELLOW + " to disable.");
        
        return true;
    }
    
    // Send a direct message to a player
    private void sendDirectMessage(Player sender, Player target, String message) {
        UUID senderUUID = sender.getUniqueId();
        UUID targetUUID = target.getUniqueId();
        
        // Get friendship level to determine color
        int level = getFriendshipLevel(senderUUID, targetUUID);
        ChatColor levelColor = getFriendshipLevelColor(level);
        
        // Format the message
        sender.sendMessage(ChatColor.GRAY + "[" + ChatColor.AQUA + "You" + 
                ChatColor.GRAY + " → " + levelColor + target.getName() + ChatColor.GRAY + "] " +
                ChatColor.WHITE + message);
                
        target.sendMessage(ChatColor.GRAY + "[" + levelColor + sender.getName() + 
                ChatColor.GRAY + " → " + ChatColor.AQUA + "You" + ChatColor.GRAY + "] " +
                ChatColor.WHITE + message);
                
        // Play sound for receiver
        playSound(target, messageReceivedSound);
        
        // Update reply tracking
        msgReplies.computeIfAbsent(targetUUID, k -> new ArrayList<>()).add(senderUUID);
    }
    
    // Add a friend directly, without a request
    public boolean handleAddFriend(Player player, String targetName) {
        UUID playerUUID = player.getUniqueId();
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Check if player already has max friends
        if (currentFriends.size() >= maxFriends && !player.hasPermission("friendz.bypasslimit")) {
            player.sendMessage(prefix + ChatColor.RED + "You've reached the maximum number of friends (" + maxFriends + ").");
            return true;
        }
        
        UUID targetUUID = null;
        String exactName = null;
        
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        
        if (targetPlayer == null) {
            // Try to find an offline player with case-insensitive match
            for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(targetName)) {
                    targetUUID = offlinePlayer.getUniqueId();
                    exactName = offlinePlayer.getName();
                    break;
                }
            }
        } else {
            targetUUID = targetPlayer.getUniqueId();
            exactName = targetPlayer.getName();
        }
        
        if (targetUUID == null) {
            player.sendMessage(prefix + ChatColor.RED + "Player not found.");
            return true;
        }
        
        // Check if trying to add self
        if (targetUUID.equals(playerUUID)) {
            player.sendMessage(prefix + ChatColor.RED + "You cannot add yourself as a friend.");
            return true;
        }
        
        // Check if already friends
        if (currentFriends.contains(targetUUID.toString())) {
            player.sendMessage(prefix + ChatColor.YELLOW + "You are already friends with " + exactName + ".");
            return true;
        }
        
        // Add to friends list
        currentFriends.add(targetUUID.toString());
        friendData.set(playerUUID.toString() + ".friends", currentFriends);
        friendData.set(playerUUID.toString() + ".levels." + targetUUID.toString(), 1);
        
        // Store the name if not known yet
        if (friendData.getString(playerUUID.toString() + ".names." + targetUUID.toString()) == null) {
            friendData.set(playerUUID.toString() + ".names." + targetUUID.toString(), exactName);
        }
        saveFriendData();
        
        player.sendMessage(prefix + ChatColor.GREEN + "You are now friends with " + ChatColor.AQUA + exactName + ChatColor.GREEN + "!");
        playSound(player, friendAddedSound);
        
        // Notify target player if online
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetPlayer.sendMessage(prefix + ChatColor.AQUA + player.getName() + ChatColor.GREEN + " has added you as a friend!");
            playSound(targetPlayer, friendAddedSound);
        }
        
        return true;
    }
    
    /**
     * Saved friend names are searched first, so a friend who has since changed name can still be
     * removed by the old one; if none match, the name is looked up online, then among all known
     * players.
     */
    public boolean handleRemoveFriend(Player player, String targetName) {
        UUID playerUUID = player.getUniqueId();
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Check if target is in friends list
        UUID targetUUID = null;
        String exactName = null;
        
        // Look for name in current friends with case insensitivity
        for (String friendUUID : currentFriends) {
            String savedName = friendData.getString(playerUUID.toString() + ".names." + friendUUID);
            if (savedName != null && savedName.equalsIgnoreCase(targetName)) {
                targetUUID = UUID.fromString(friendUUID);
                exactName = savedName;
                break;
            }
        }
        
        // If not found, check online and then offline players
        if (targetUUID == null) {
            Player targetPlayer = Bukkit.getPlayerExact(targetName);
            if (targetPlayer == null) {
                for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
                    if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(targetName)) {
                        targetUUID = offlinePlayer.getUniqueId();
                        exactName = offlinePlayer.getName();
                        break;
                    }
                }
            } else {
                targetUUID = targetPlayer.getUniqueId();
                exactName = targetPlayer.getName();
            }
        }
        
        if (targetUUID == null) {
            player.sendMessage(prefix + ChatColor.RED + "Friend not found.");
            return true;
        }
        
        // A name can resolve to a real player who is not on this list; the reply then echoes the
        // name as typed.
        if (!currentFriends.contains(targetUUID.toString())) {
            player.sendMessage(prefix + ChatColor.RED + "You are not friends with " + targetName + ".");
            return true;
        }
        
        // Remove from friends list
        currentFriends.remove(targetUUID.toString());
        friendData.set(playerUUID.toString() + ".friends", currentFriends);
        friendData.set(playerUUID.toString() + ".levels." + targetUUID.toString(), null); // Remove level data
        saveFriendData();
        
        player.sendMessage(prefix + ChatColor.YELLOW + "You are no longer friends with " + ChatColor.AQUA + exactName + ChatColor.YELLOW + ".");
        playSound(player, friendRemovedSound);
        
        // Notify target if they're online
        Player targetPlayer = Bukkit.getPlayer(targetUUID);
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetPlayer.sendMessage(prefix + ChatColor.AQUA + player.getName() + ChatColor.YELLOW + " has removed you from their friends list.");
        }
        
        return true;
    }
    
    /**
     * Trusts the UUID string given by the GUI: removing an absent entry does nothing, but the file
     * is still saved and the removal message still sent. A badly formed string makes
     * UUID.fromString throw before the online notice.
     */
    public void handleRemoveFriendGUI(Player player, String targetUUID, String friendName) {
        UUID playerUUID = player.getUniqueId();
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // Remove from friends list
        currentFriends.remove(targetUUID);
        friendData.set(playerUUID.toString() + ".friends", currentFriends);
        friendData.set(playerUUID.toString() + ".levels." + targetUUID, null); // Remove level data
        saveFriendData();
        
        player.sendMessage(prefix + ChatColor.YELLOW + "You are no longer friends with " + ChatColor.AQUA + friendName + ChatColor.YELLOW + ".");
        playSound(player, friendRemovedSound);
        
        // Notify target if they're online
        Player targetPlayer = Bukkit.getPlayer(UUID.fromString(targetUUID));
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetPlayer.sendMessage(prefix + ChatColor.AQUA + player.getName() + ChatColor.YELLOW + " has removed you from their friends list.");
        }
    }
    
    /**
     * Stores the level as given, with no range check, so any int is accepted and coloured by the
     * getFriendshipLevelColor thresholds, for example 12 shows GOLD.
     */
    public void handleRankFriendGUI(Player player, String targetUUID, int level) {
        UUID playerUUID = player.getUniqueId();
        
        // Update level
        friendData.set(playerUUID.toString() + ".levels." + targetUUID, level);
        saveFriendData();
        
        // Get name for the message
        String friendName = friendData.getString(playerUUID.toString() + ".names." + targetUUID, "Unknown");
        ChatColor levelColor = getFriendshipLevelColor(level);
        
        // The name comes from saved data and not a live lookup, so it may be the name from when
        // the friend was added.
        player.sendMessage(prefix + ChatColor.GREEN + "You've set your friendship level with " + levelColor + friendName + ChatColor.GREEN + " to " + levelColor + level + ChatColor.GREEN + ".");
    }
    
    public void handleMessageFriendGUI(Player player, String targetUUID, String message) {
        UUID playerUUID = player.getUniqueId();
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        // The check compares strings, so targetUUID has to be in the same lower-case hyphenated
        // form that UUID.toString wrote into the list.
        if (!currentFriends.contains(targetUUID)) {
            player.sendMessage(prefix + ChatColor.RED + "You are not friends with this player.");
            return;
        }
        
        Player targetPlayer = Bukkit.getPlayer(UUID.fromString(targetUUID));
        
        if (targetPlayer != null && targetPlayer.isOnline()) {
            // Get friendship level for coloring
            int level = getFriendshipLevel(playerUUID, UUID.fromString(targetUUID));
            ChatColor levelColor = getFriendshipLevelColor(level);
            
            // Send messages
            player.sendMessage(ChatColor.GRAY + "[" + ChatColor.AQUA + "You" + ChatColor.GRAY + " → " + 
                    levelColor + targetPlayer.getName() + ChatColor.GRAY + "] " + 
                    ChatColor.WHITE + message);
                    
            targetPlayer.sendMessage(ChatColor.GRAY + "[" + levelColor + player.getName() + 
                    ChatColor.GRAY + " → " + ChatColor.AQUA + "You" + ChatColor.GRAY + "] " + 
                    ChatColor.WHITE + message);
                    
            // Play sound for receiver
            playSound(targetPlayer, messageReceivedSound);
            
            // Update reply tracking
            msgReplies.computeIfAbsent(UUID.fromString(targetUUID), k -> new ArrayList<>()).add(playerUUID);
        } else {
            player.sendMessage(prefix + ChatColor.RED + "This friend is not online.");
        }
    }
    
    // Handle the /msf <player> <message> command
    private boolean handleMessageFriendCommand(Player player, String targetName, String message) {
        UUID playerUUID = player.getUniqueId();
        List<String> currentFriends = friendData.getStringList(playerUUID.toString() + ".friends");
        
        Player targetPlayer = null;
        
        // Check if this is a reply (r)
        if (targetName.equalsIgnoreCase("r")) {
            List<UUID> replyTargets = msgReplies.get(playerUUID);
            if (replyTargets == null || replyTargets.isEmpty()) {
                player.sendMessage(prefix + ChatColor.RED + "You have no one to reply to.");
                return true;
            }
            
            // Get most recent sender
            UUID lastMessageUUID = replyTargets.get(replyTargets.size() - 1);
            targetPlayer = Bukkit.getPlayer(lastMessageUUID);
            
            if (targetPlayer == null || !targetPlayer.isOnline()) {
                player.sendMessage(prefix + ChatColor.RED + "The player you last messaged is no longer online.");
                return true;
            }
        } else {
            // An exact online name is tried first, then saved friend names matched
            // case-insensitively, using the first match that is online.
            targetPlayer = Bukkit.getPlayerExact(targetName);
            
            // If player is not found directly, check friends by name
            if (targetPlayer == null) {
                for (String friendUUID : currentFriends) {
                    String savedName = friendData.getString(playerUUID.toString() + ".names." + friendUUID);
                    if (savedName != null && savedName.equalsIgnoreCase(targetName)) {
                        Player possibleTarget = Bukkit.getPlayer(UUID.fromString(friendUUID));
                        if (possibleTarget != null && possibleTarget.isOnline()) {
                            targetPlayer = possibleTarget;
                            break;
                        }
                    }
                }
            }
        }
        
        if (targetPlayer == null) {
            player.sendMessage(prefix + ChatColor.RED + "Player not found or not online.");
            return true;
        }
        
        UUID targetUUID = targetPlayer.getUniqueId();
        
        // MSF requires friendship to message
        if (!currentFriends.contains(targetUUID.toString())) {
            player.sendMessage(prefix + ChatColor.RED + "You can only message your friends. Add them first with '/friend add " + targetPlayer.getName() + "'");
            return true;
        }
        
        // Get friendship level for coloring
        int level = getFriendshipLevel(playerUUID, targetUUID);
        ChatColor levelColor = getFriendshipLevelColor(level);
        
        // Send messages
        player.sendMessage(ChatColor.GRAY + "[" + ChatColor.AQUA + "You" + ChatColor.GRAY + " → " + 
                levelColor + targetPlayer.getName() + ChatColor.GRAY + "] " + 
                ChatColor.WHITE + message);
                
        targetPlayer.sendMessage(ChatColor.GRAY + "[" + levelColor + player.getName() + 
                ChatColor.GRAY + " → " + ChatColor.AQUA + "You" + ChatColor.GRAY + "] " + 
                ChatColor.WHITE + message);
                
        // Play sound for receiver
        playSound(targetPlayer, messageReceivedSound);
        
        // Track for /msf r
        msgReplies.computeIfAbsent(targetUUID, k -> new ArrayList<>()).add(playerUUID);
        
        return true;
    }
    
    // Public getters for GUI handler
    public FileConfiguration getFriendData() {
        return friendData;
    }
    
    public String getPrefix() {
        return prefix;
    }
    
    /**
     * Public entry point that lets the GUI write the friend file after editing the shared tree.
     */
    public void saveFriendDataPublic() {
        saveFriendData();
    }
    
    // Get pending friend requests for a player
    public Set<UUID> getPendingRequests(UUID playerUUID) {
        // When requests exist, the stored set itself is returned, so changes to it change the map;
        // otherwise a new empty set is returned and not stored.
        return friendRequests.getOrDefault(playerUUID, new HashSet<>());
    }
    
    // Check if player has pending friend requests
    public boolean hasPendingRequests(UUID playerUUID) {
        // A missing key and an empty set both count as no requests, though accept and deny already
        // remove empty sets.
        Set<UUID> requests = friendRequests.get(playerUUID);
        return requests != null && !requests.isEmpty();
    }
}
