package com.yourname.friendz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives FriendZ through the stand-in host, loaded from its plugin.yml as the start command does. */
class FriendZTest {
    /**
     * Server keeps plugin data under dir/plugins, so file() resolves FriendZ's files inside this
     * per-test folder.
     */
    @TempDir
    File dir;
    /**
     * Every Server made in a test writes into this one buffer, so output printed while a restarted
     * server enables is still read by the next run.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void restart() throws IOException {
        // server is null only on the first call from @BeforeEach. Later calls come from configure
        // or a test, and stopping first runs each plugin's onDisable before the new server reads
        // the files.
        if (server != null) {
            server.stop();
        }
        // The constructor calls Bukkit.setServer, so static Bukkit lookups reach this newest
        // server, whose player map starts empty.
        server = new Server(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugins();
    }

    /** Types the lines into the host; returns what it printed since the last call, colour codes stripped. */
    private String run(String... lines) {
        // Colour codes are stripped so assertions can match plain text; tests that check the codes
        // themselves call raw.
        return ChatColor.stripColor(raw(lines));
    }

    private String raw(String... lines) {
        for (String line : lines) {
            // handle runs the tasks a line scheduled before returning, so their messages are
            // already in the buffer when it is read.
            server.handle(line);
        }
        String printed = output.toString(StandardCharsets.UTF_8);
        // Clearing here means a call with no lines returns only what printed since the last call,
        // such as messages from direct plugin calls.
        output.reset();
        return printed;
    }

    private File file(String name) {
        return new File(dir, "plugins/FriendZ/" + name);
    }

    private FileConfiguration data() {
        return YamlConfiguration.loadConfiguration(file("frienddata.yml"));
    }

    private static String id(String name) {
        // Builds the MD5 name-based UUID of "OfflinePlayer:" plus the name, which the assertions
        // expect as keys in frienddata.yml; case matters, so id("bob") and id("Bob") differ.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private FriendZ plugin() {
        return (FriendZ) server.getPlugin("FriendZ");
    }

    /** Writes one key of config.yml, then restarts the server; players must join again. */
    private void configure(String path, Object value) throws IOException {
        // Reloading the file each time keeps keys from earlier configure calls, so successive
        // calls add up.
        FileConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        config.set(path, value);
        config.save(file("config.yml"));
        // The new plugin instance reads the edited file on enable, but nobody is online on the new
        // server until they join again.
        restart();
    }

    private String request(String from, String to) {
        // After slot 10, the target's name is typed as a plain chat line.
        return run(from + " /friend", from + " click 10", from + " " + to);
    }

    private void befriend(String a, String b) {
        request(a, b);
        // On the main menu, slot 14 opens Friend Requests and a left click on slot 0 accepts.
        // Closing at the end keeps b's next click or chat line from going to that menu.
        run(b + " /friend", b + " click 14", b + " click 0", b + " close");
    }

    @Test
    void loadsSavesOnChangeAndDisableAndReadsBackAfterRestart() throws IOException {
        // With no lines, run returns what printed since setup, which holds the enable message from
        // loadPlugins.
        assertTrue(run().contains("INFO [FriendZ] FriendZ has been enabled!"));
        assertTrue(file("config.yml").isFile());
        assertTrue(file("frienddata.yml").isFile());
        run("join Alice", "join Bob");
        befriend("Alice", "Bob");
        // Slot 12 opens the friend list and a right click on Bob opens the level menu. There, slot
        // 12 gives level 5, as checked next, and slot 14 gives 7 in another test.
        run("Alice /friend", "Alice click 12", "Alice click 0 RIGHT", "Alice click 12");
        // data() reads the file from disk, so this shows the level change was written at once,
        // without a restart; the default 0 makes a missing key fail the check.
        assertEquals(5, data().getInt(id("Alice") + ".levels." + id("Bob"), 0));
        // This key is set only in memory, so it can reach disk only through the save that runs
        // when restart stops the server.
        plugin().getFriendData().set("unsaved", "kept");
        restart();
        assertEquals("kept", data().getString("unsaved"));
        // Bob has not joined the new server, so he is listed Offline, yet his name and level 5
        // come back from the saved data.
        String list = run("join Alice", "Alice /friend", "Alice click 12");
        assertTrue(list.contains("0: PLAYER_HEAD x1 Bob [Status: Offline, Friendship Level: 5/10"), list);
    }

    @Test
    void friendzShowsVersionAndReloadsForAdminsOnly() throws IOException {
        run("join Alice");
        assertTrue(run("Alice /friendz").contains("Version: 1.0"));
        // Without op, the command returns false and PluginCommand.execute prints its usage with
        // <command> replaced by the label.
        assertTrue(run("Alice /friendz reload").contains("[Alice] /friendz [reload]"));
        FileConfiguration config = YamlConfiguration.loadConfiguration(file("config.yml"));
        config.set("prefix", "&c<FZ> ");
        config.save(file("config.yml"));
        // raw keeps the codes, showing that reload picked up the edited prefix with &c turned into
        // §c; ops are stored lowercase, so either case matches.
        assertTrue(raw("op Alice", "Alice /friendz reload").contains("\u00A7c<FZ> \u00A7aFriendZ configuration reloaded!"));
        // A line starting with a slash runs as the console, which Server prints with a "[CONSOLE]
        // " tag.
        assertTrue(run("/friendz").contains("[CONSOLE] <FZ> This command can only be used by players."));
    }

    @Test
    void mainMenuCountsPendingRequests() {
        run("join Alice", "join Bob");
        assertTrue(run("Bob /friend").contains("[Bob]   14: PAPER x1 Friend Requests [No pending friend requests"));
        request("Alice", "Bob");
        String menu = run("Bob /friend");
        assertTrue(menu.contains("[Bob] menu FriendZ Menu"), menu);
        // One pending request changes slot 14 from PAPER to a WRITABLE_BOOK showing the count.
        assertTrue(menu.contains("[Bob]   14: WRITABLE_BOOK x1 Friend Requests (1) [You have 1 pending request(s)"), menu);
    }

    @Test
    void requestFromMenuTellsTargetAndRefusesBadTargets() throws IOException {
        configure("max-friends", 1);
        run("join Alice", "join Bob", "join Carol");
        // The lowercase name still finds Bob because getPlayerExact ignores case.
        assertTrue(request("Alice", "bob").contains("[Bob] [FriendZ] Alice has sent you a friend request!"));
        assertTrue(request("Alice", "Bob").contains("You've already sent a friend request to Bob."));
        assertTrue(request("Alice", "Nobody").contains("[Alice] [FriendZ] Player not found."));
        assertTrue(request("Alice", "Alice").contains("You cannot send a friend request to yourself."));
        // Accepting gives Alice one friend, which reaches the limit of 1.
        run("Bob /friend", "Bob click 14", "Bob click 0");
        assertTrue(request("Alice", "Carol").contains("You've reached the maximum number of friends (1)."));
        // Once Alice is an op, the limit no longer blocks her request to Carol, while the
        // already-friends check still applies.
        run("op Alice");
        assertTrue(request("Alice", "Bob").contains("You are already friends with Bob."));
        assertTrue(request("Alice", "Carol").contains("Friend request sent to Carol!"));
    }

    @Test
    void requestsMenuAcceptsOnLeftClickAndDeniesOnRightClick() {
        run("join Alice", "join Bob", "join Carol");
        request("Alice", "Bob");
        String accepted = run("Bob /friend", "Bob click 14", "Bob click 0");
        assertTrue(accepted.contains("[Bob]   0: PLAYER_HEAD x1 Alice [Status: Online, Sent you a friend request"), accepted);
        assertTrue(accepted.contains("[Bob] [FriendZ] You are now friends with Alice!"));
        assertTrue(accepted.contains("[Alice] [FriendZ] Bob accepted your friend request!"));
        FileConfiguration data = data();
        assertEquals(List.of(id("Bob")), data.getStringList(id("Alice") + ".friends"));
        assertEquals(List.of(id("Alice")), data.getStringList(id("Bob") + ".friends"));
        assertEquals(1, data.getInt(id("Bob") + ".levels." + id("Alice"), 0));
        assertEquals("Bob", data.getString(id("Alice") + ".names." + id("Bob")));
        request("Carol", "Bob");
        // Bob's requests menu is still open from accepting, since befriend was not used here, so
        // he closes it before reopening.
        String denied = run("Bob close", "Bob /friend", "Bob click 14", "Bob click 0 RIGHT");
        assertTrue(denied.contains("[Bob] [FriendZ] You denied the friend request from Carol."));
        assertTrue(denied.contains("[Carol] [FriendZ] Bob denied your friend request."));
        assertTrue(data().getStringList(id("Carol") + ".friends").isEmpty());
    }

    @Test
    void friendListSortsByLevelAndPagesBy21() {
        run("join Alice", "join Bob");
        assertTrue(run("Bob /friend", "Bob click 12").contains("You don't have any friends added yet."));
        // handleAddFriend adds at once, without a request. Twenty-two friends at 21 per page make
        // two pages.
        for (int i = 1; i <= 22; i++) {
            run("join P" + i);
            plugin().handleAddFriend(server.getPlayerExact("Alice"), "P" + i);
        }
        // Level 10 puts P22 first although it was added last, and its quitting shows that offline
        // friends are still listed.
        plugin().handleRankFriendGUI(server.getPlayerExact("Alice"), id("P22"), 10);
        run("quit P22");
        String first = run("Alice /friend", "Alice click 12");
        assertTrue(first.contains("[Alice] menu Friends (Page 1/2)"), first);
        assertTrue(first.contains("0: PLAYER_HEAD x1 P22 [Status: Offline, Friendship Level: 10/10, Rating: ★★★★★★★★★★,"));
        assertTrue(first.contains("1: PLAYER_HEAD x1 P1 [Status: Online, Friendship Level: 1/10, Rating: ★☆☆☆☆☆☆☆☆☆,"));
        // Page 1 has Next in slot 53, page 2 has Previous in 45, and 49 returns to the main menu.
        assertTrue(first.contains("53: ARROW x1 Next Page"));
        String second = run("Alice click 53");
        // The 22nd friend, P21 at level 1, is the only entry on page 2 and sits in slot 0.
        assertTrue(second.contains("[Alice] menu Friends (Page 2/2)") && second.contains("0: PLAYER_HEAD x1 P21 "));
        assertTrue(second.contains("45: ARROW x1 Previous Page"));
        assertTrue(run("Alice click 45").contains("menu Friends (Page 1/2)"));
        assertTrue(run("Alice click 49").contains("[Alice] menu FriendZ Menu"));
    }

    @Test
    void friendListClicksMessageRankToggleAndRemove() {
        run("join Alice", "join Bob");
        befriend("Alice", "Bob");
        // With a 54-slot menu, raw slot 81 lies in Alice's own inventory and -999 is outside the
        // window, so neither click starts a message.
        String below = run("Alice /friend", "Alice click 12", "Alice click 81", "Alice click -999", "Alice close");
        assertFalse(below.contains("Type your message"), below);
        run("Alice /friend", "Alice click 12", "Alice click 0");
        // A left click on a friend's head makes the next chat line a private message to them.
        assertTrue(run("Alice hello").contains("[Bob] [Alice → You] hello"));
        String levels = run("Alice /friend", "Alice click 12", "Alice click 0 RIGHT");
        assertTrue(levels.contains("[Alice] menu Set Friendship Level: Bob"), levels);
        assertTrue(run("Alice click 14").contains("You've set your friendship level with Bob to 7."));
        assertEquals(7, data().getInt(id("Alice") + ".levels." + id("Bob"), 0));
        // A middle click turns on the chat toggle, which "!exit" ends.
        assertTrue(run("Alice click 0 MIDDLE").contains("[Alice] [FriendZ] Chat toggle enabled with Bob!"));
        run("Alice !exit");
        // A shift right click removes the friend, tells both players and reopens an empty list.
        String removed = run("Alice /friend", "Alice click 12", "Alice click 0 SHIFT_RIGHT");
        assertTrue(removed.contains("[Bob] [FriendZ] Alice has removed you from their friends list."));
        assertTrue(removed.contains("[Alice] [FriendZ] You don't have any friends added yet."));
        assertTrue(data().getStringList(id("Alice") + ".friends").isEmpty());
        befriend("Alice", "Bob");
        // Left-clicking a friend who is offline refuses to start a message.
        assertTrue(run("quit Bob", "Alice /friend", "Alice click 12", "Alice click 0").contains("Bob is not online."));
    }

    @Test
    void messageMenuListsOnlineFriendsAndSendsTheNextLine() {
        run("join Alice", "join Bob", "join Carol");
        befriend("Alice", "Bob");
        befriend("Alice", "Carol");
        // Slot 16 opens the message menu, which lists only friends who are online.
        String menu = run("quit Carol", "Alice /friend", "Alice click 16");
        assertTrue(menu.contains("[Alice]   0: PLAYER_HEAD x1 Bob (Online)"), menu);
        assertFalse(menu.contains("Carol"));
        assertTrue(run("Alice click 0", "Alice see you").contains("[Bob] [Alice → You] see you"));
    }

    @Test
    void msfSendsInLevelColourToFriendsOnly() {
        run("join Alice", "join Bob", "join Carol");
        befriend("Alice", "Bob");
        plugin().handleRankFriendGUI(server.getPlayerExact("Alice"), id("Bob"), 7);
        // dispatch splits on runs of spaces, so "hi   there" reaches the command as two words and
        // is sent as "hi there".
        String sent = raw("Alice /msf bob hi   there");
        // At level 7 the friend's name shows in §d on both sides, and "You" in §b.
        assertTrue(sent.contains("[Bob] \u00A77[\u00A7dAlice\u00A77 → \u00A7bYou\u00A77] \u00A7fhi there"), sent);
        assertTrue(sent.contains("[Alice] \u00A77[\u00A7bYou\u00A77 → \u00A7dBob\u00A77] \u00A7fhi there"));
        assertTrue(sent.contains("[Bob] sound ENTITY_PLAYER_LEVELUP"));
        assertTrue(run("Carol /msf Bob hi").contains("You can only message your friends."));
        assertTrue(run("Alice /msf").contains("Usage: /msf <player> <message> OR /msf toggle <player>"));
        assertTrue(run("Alice /msf Bob").contains("Usage: /msf <player> <message>"));
        assertTrue(run("Alice /msf toggle").contains("Usage: /msf toggle <player>"));
        run("join Bobby");
        befriend("Alice", "Bobby");
        // Bobby is online, but "Bob" must match a whole name, so the message is refused.
        assertTrue(run("quit Bob", "Alice /msf Bob hi").contains("[Alice] [FriendZ] Player not found or not online."));
    }

    @Test
    void msfReplyAnswersTheLastSender() {
        run("join Alice", "join Bob");
        befriend("Alice", "Bob");
        assertTrue(run("Alice /msf r hi").contains("[Alice] [FriendZ] You have no one to reply to."));
        // Receiving a message sets the target that "/msf r" answers.
        run("Bob /msf Alice ping");
        assertTrue(run("Alice /msf r pong").contains("[Bob] [Alice → You] pong"));
    }

    @Test
    void msfToggleSendsChatToOneFriendUntilExitOrLeave() {
        run("join Alice", "join Bob", "join Carol");
        befriend("Alice", "Bob");
        run("Alice /msf toggle Bob");
        String secret = run("Alice secret");
        assertTrue(secret.contains("[Bob] [Alice → You] secret"));
        // Server prints the public "<Alice>" line only when the chat event is not cancelled, so
        // its absence shows the toggle cancelled it.
        assertFalse(secret.contains("<Alice>"));
        assertTrue(run("Alice !EXIT").contains("Chat toggle disabled."));
        assertTrue(run("Alice open").contains("[Carol] <Alice> open"));
        run("Alice /msf toggle Bob");
        // Toggling the same friend a second time turns the toggle off.
        assertTrue(run("Alice /msf toggle Bob").contains("Chat toggle disabled."));
        run("Alice /msf toggle Bob", "quit Bob");
        String left = run("Alice hello");
        // The first chat line after the friend leaves ends the toggle and goes out publicly.
        assertTrue(left.contains("Your chat friend went offline. Chat toggle disabled."));
        assertTrue(left.contains("[Carol] <Alice> hello"));
    }

    @Test
    void friendJoinIsToldToBothUnlessDisabled() throws IOException {
        run("join Alice", "join Bob");
        befriend("Alice", "Bob");
        String joined = run("quit Bob", "join Bob");
        assertTrue(joined.contains("[Alice] [FriendZ] Your friend Bob just logged in!"));
        assertTrue(joined.contains("[Bob] [FriendZ] Your friend Alice is currently online!"));
        configure("notify-friend-join", false);
        // Both players must join the restarted server, and with notify-friend-join false no friend
        // notice is printed.
        assertFalse(run("join Alice", "join Bob").contains("Your friend"));
    }

    @Test
    void publicAddAddsAtOnceAndRemoveFindsBySavedName() throws IOException {
        run("join Alice", "join Bob");
        plugin().handleAddFriend(server.getPlayerExact("Alice"), "bob");
        assertTrue(run().contains("[Bob] [FriendZ] Alice has added you as a friend!"));
        assertEquals(List.of(id("Bob")), data().getStringList(id("Alice") + ".friends"));
        restart();
        run("join Alice");
        // Bob is offline on the new server, so "BOB" is found through the saved name, with case
        // ignored.
        plugin().handleRemoveFriend(server.getPlayerExact("Alice"), "BOB");
        assertTrue(run().contains("[Alice] [FriendZ] You are no longer friends with Bob."));
        assertTrue(data().getStringList(id("Alice") + ".friends").isEmpty());
    }

    @Test
    void soundsComeFromConfigAndBadNamesPlayNothing() throws IOException {
        configure("sounds.request-sent", "NONE");
        configure("sounds.request-received", "NOT_A_SOUND");
        configure("sounds.friend-added", "BLOCK_NOTE_BLOCK_BASS");
        run("join Alice", "join Bob");
        String sent = request("Alice", "Bob");
        assertTrue(sent.contains("[Bob] [FriendZ] Alice has sent you a friend request!"));
        // Sounds print as "sound NAME", so no such line means neither "NONE" nor a name missing
        // from Sound played anything.
        assertFalse(sent.contains("sound"));
        assertTrue(run("Bob /friend", "Bob click 14", "Bob click 0").contains("[Alice] sound BLOCK_NOTE_BLOCK_BASS"));
    }

    @Test
    void closingTheLevelMenuKeepsTheNextChatLinePublic() {
        run("join Alice", "join Bob");
        befriend("Alice", "Bob");
        run("Alice /friend", "Alice click 12", "Alice click 0 RIGHT", "Alice close");
        // Closing the level menu ends its wait for input, so the next line is public chat.
        assertTrue(run("Alice hi all").contains("[Bob] <Alice> hi all"));
    }
}
