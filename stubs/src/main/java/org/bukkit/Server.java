// Stand-in for a Minecraft server and the Bukkit Server, not the real ones: a console host that loads
// each plugin found by its plugin.yml on the classpath and reads lines from standard input:
//   join NAME | quit NAME | op NAME | NAME /command args | NAME click SLOT [LEFT|RIGHT|MIDDLE|SHIFT_RIGHT]
//   (SLOT is the raw slot: the menu's slots, then the player's own 36, or -999 outside the window)
//   NAME close | NAME any other text (chat) | /command args (the console) | stop
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final Pattern CLICK = Pattern.compile("click (-?\\d+)(?: (LEFT|RIGHT|MIDDLE|SHIFT_RIGHT))?");
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Everyone who has joined since the start, online or not. */
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final CommandSender console = message -> print("[CONSOLE] " + message);

    /** A server whose plugins keep their data under folder/plugins, printing to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true,
                StandardCharsets.UTF_8));
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!server.handle(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                e.printStackTrace(server.out);
            }
        }
        server.stop();
    }

    /** Creates the main class of each plugin.yml on the classpath, then enables them all. */
    public void loadPlugins() throws IOException {
        Enumeration<URL> found = getClass().getClassLoader().getResources("plugin.yml");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            PluginDescriptionFile description;
            try (InputStream in = url.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            try {
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
                String jarRoot = url.toString().substring(0, url.toString().length() - "plugin.yml".length());
                plugin.init(this, description, new File(folder, "plugins/" + description.getName()), jarRoot);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load " + description.getMain(), e);
            }
        }
        plugins.forEach(JavaPlugin::onEnable);
    }

    /** Runs one typed line, then the tasks it scheduled; false for "stop". */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("stop")) {
            return false;
        } else if (words[0].equals("join")) {
            join(rest);
        } else if (words[0].equals("quit")) {
            quit(rest);
        } else if (words[0].equals("op")) {
            ops.add(rest.toLowerCase(Locale.ROOT));
        } else if (words[0].startsWith("/")) {
            dispatch(console, line.trim().substring(1));
        } else if (!words[0].isEmpty()) {
            Player player = getPlayerExact(words[0]);
            if (player == null) {
                print(words[0] + " is not online");
            } else {
                act(player, rest);
            }
        }
        scheduler.runPending();
        return true;
    }

    private void join(String name) {
        if (getPlayerExact(name) != null) {
            print(name + " is already online");
            return;
        }
        Player joining = new Player(this, name);
        Player player = players.computeIfAbsent(joining.getUniqueId(), id -> joining);
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Closes the player's menu, as a server does when a player leaves, and takes them offline. */
    private void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print(name + " is not online");
            return;
        }
        player.closeInventory();
        player.setOnline(false);
    }

    private void act(Player player, String text) {
        Matcher click = CLICK.matcher(text);
        if (text.startsWith("/")) {
            player.performCommand(text.substring(1));
        } else if (text.equals("close")) {
            player.closeInventory();
        } else if (click.matches()) {
            if (player.getOpenInventory() == null) {
                print(player.getName() + " has no menu open");
            } else {
                ClickType type = click.group(2) == null ? ClickType.LEFT : ClickType.valueOf(click.group(2));
                pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(),
                        Integer.parseInt(click.group(1)), type));
            }
        } else {
            AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, text);
            pluginManager.callEvent(chat);
            if (!chat.isCancelled()) {
                getOnlinePlayers().forEach(p -> p.sendMessage("<" + player.getName() + "> " + text));
            }
        }
    }

    /** Runs a command line (without its slash) for a player or the console. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command.");
        return false;
    }

    /** Disables every plugin, which saves its data. */
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    public void print(String line) {
        out.println(line);
    }

    /** The enabled plugin of this name from its plugin.yml, or null. */
    public JavaPlugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getDescription().getName().equals(name)).findFirst().orElse(null);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    /** The online player with this exact name, case ignored. */
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    /** A player never seen here has no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        if (players.containsKey(id)) {
            return players.get(id);
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }
}
