/*
 * Tests for banning that drive a TestServer started in a JUnit temporary folder: run feeds it
 * scripted console, join, chat and tab lines, and until waits for an output line and returns it
 * for more checks. Together they cover temporary and permanent bans that refuse both the player's
 * UUID and IP, unbanning, tab completion of names, the bans.yml file surviving restarts, lapsed
 * bans and refused arguments. To simulate time passing, setExpiry rewrites a ban's expires-at in
 * bans.yml between a stop and a restart.
 */
package com.pellarix.ban;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellarix.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanTest {

    @TempDir
    File root;

    @Test
    void tempbanKicksAndRefusesTheUuidAndIpUntilUnban() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Steve 127.0.0.2", "tempban griefing on spawn Steve 7");
            String kick = server.until("Steve kicked: YOU ARE BANNED");
            assertTrue(kick.contains("This ban is temporary. / Banned by: CONSOLE / Reason: griefing on spawn"), kick);
            // The ban runs 7 days from when it is made, and the message is built a moment later,
            // so the remaining time reads just under 7 days.
            assertTrue(kick.contains("Expires in: / 6 days, 23 hours, 59 minutes"), kick);
            server.until("console <- Steve has been banned temporarily. IP banned too.");
            String bans = Files.readString(server.file("bans.yml").toPath());
            assertTrue(bans.contains("player-name: Steve") && bans.contains("banned-ip: 127.0.0.2"), bans);

            // Steve from a new IP is refused by UUID, Alex from Steve's old IP is refused by IP,
            // and Bob, who matches neither, gets in.
            server.run("join Steve 127.0.0.9", "join Alex 127.0.0.2", "join Bob 127.0.0.3", "tab unban St", "tab tempban griefing S");
            server.until("Steve refused: YOU ARE BANNED");
            server.until("Alex refused: YOU ARE BANNED");
            server.until("Bob joined");
            server.until("tab: Steve");

            server.run("unban Steve", "unban Steve", "join Steve 127.0.0.2");
            server.until("console <- Steve has been unbanned.");
            server.until("console <- That player is not banned.");
            server.until("Steve joined");
        }
    }

    @Test
    void premanentbanTakesTheLastIpOfAnOfflinePlayer() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Alex", "127.0.0.7", "pw");
            // Alex is offline when banned, so the ban must use the IP stored when Alex registered,
            // and Zed on that IP is refused.
            server.run("quit Alex", "premanentban hacking Alex");
            server.until("console <- Alex has been banned permanently. IP banned too.");
            server.run("join Alex 127.0.0.8", "join Zed 127.0.0.7");
            String refusal = server.until("Alex refused: YOU ARE BANNED");
            assertTrue(refusal.contains("This ban is permanent.") && refusal.contains("This ban does not expire."), refusal);
            server.until("Zed refused: YOU ARE BANNED");
        }
    }

    @Test
    void expiredBanLapsesAlsoAfterRestart() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Steve 127.0.0.2", "tempban spam Steve 1");
            server.until("Steve kicked");
            // Expiry is moved to 1.5 s ahead; the join right after the restart falls inside that
            // window, and the join after waiting 1.6 s falls outside it.
            setExpiry(server, "Steve", System.currentTimeMillis() + 1500);
            server.restart();
            server.run("join Steve 127.0.0.2");
            server.until("Steve refused: YOU ARE BANNED");
            server.run("wait 1.6", "join Steve 127.0.0.2");
            server.until("Steve joined");
            // A lapsed ban is also dropped from bans.yml, not just ignored.
            assertFalse(Files.readString(server.file("bans.yml").toPath()).contains("Steve"));

            server.run("tempban spam Steve 1");
            server.until("Steve kicked");
            // An expiry already past when the server starts lets Steve in at once.
            setExpiry(server, "Steve", System.currentTimeMillis() - 1000);
            server.restart();
            server.run("join Steve 127.0.0.2");
            server.until("Steve joined");

            // Steve's own ban lapses while Alex's ban on the same IP still holds.
            server.run("join Alex 127.0.0.2", "tempban spam Steve 1", "premanentban hacking Alex");
            server.until("Alex kicked");
            setExpiry(server, "Steve", System.currentTimeMillis() + 1500);
            server.restart();
            server.run("wait 1.6", "join Steve 127.0.0.2");
            assertTrue(server.until("Steve refused: YOU ARE BANNED").contains("Reason: hacking"));
        }
    }

    /** Stops the server and sets the expiry of the player's ban in bans.yml, which the next start reads. */
    private static void setExpiry(TestServer server, String name, long expiresAt) throws Exception {
        // Loaded before stop, so the copy reflects the bans the running server holds; a file
        // without a players section would make the loop below fail.
        YamlConfiguration bans = YamlConfiguration.loadConfiguration(server.file("bans.yml"));
        ConfigurationSection players = bans.getConfigurationSection("players");
        // The loop does not stop at the first match, so every entry with this player-name gets the
        // new expiry.
        for (String key : players.getKeys(false)) {
            if (name.equals(players.getString(key + ".player-name"))) {
                bans.set("players." + key + ".expires-at", expiresAt);
            }
        }
        // Saving only after stop puts the edited copy on disk last, and that is what restart
        // reads.
        server.run("stop");
        bans.save(server.file("bans.yml"));
    }

    @Test
    void invalidEntryInBansFileIsSkipped() throws Exception {
        // The file is written before the server starts, so its entries are read at start-up: the
        // key that is not a UUID is logged and skipped, while Steve's entry still loads and shows
        // up when tab-completing an empty unban argument.
        YamlConfiguration bans = new YamlConfiguration();
        bans.set("players.not-a-uuid.reason", "broken");
        bans.set("players.30a5a9ee-2b4a-3b5c-9d4f-0d8d2e6e7a11.player-name", "Steve");
        bans.save(new File(root, "plugins/PellaRix/bans.yml"));
        try (TestServer server = TestServer.start(root)) {
            server.until("Ignoring invalid ban entry: not-a-uuid");
            server.run("tab unban ");
            server.until("tab: Steve");
        }
    }

    @Test
    void banCommandArgumentsAndRefusals() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw");
            String usage = "console <- Usage: /tempban <reason...> <player> <days> [months] [years]";
            // Each line must print the usage text: the first has no reason, the next two give a
            // zero or negative day count, and the last puts a number where the player name goes.
            for (String line : new String[] {"tempban Steve 7", "tempban spam Steve 0", "tempban spam Steve -1", "tempban spam 12 7"}) {
                server.run(line);
                server.until(usage);
            }
            server.run("premanentban Steve");
            server.until("console <- Usage: /premanentban <reason...> <player>");
            server.run("tempban spam Nobody 7");
            server.until("console <- That player has never joined this server.");
            // A player without permission is refused, and the check on printed output shows
            // neither command took effect.
            server.run("chat Steve /tempban spam Steve 7", "chat Steve /unban Steve");
            server.until("Steve <- You do not have permission to use this command.");
            assertFalse(server.printed("banned temporarily"));

            // A zero day count alone gives usage, but here it is accepted because a year is given;
            // the two-word reason is kept whole.
            server.run("tempban being rude Steve 0 0 1");
            server.until("Steve kicked");
            YamlConfiguration bans = YamlConfiguration.loadConfiguration(server.file("bans.yml"));
            // Steve's is the only ban made in this test, so the first key under players is his.
            String path = "players." + bans.getConfigurationSection("players").getKeys(false).iterator().next() + ".";
            // Expected expiry is one calendar year from now in the system time zone, allowing 60 s
            // of slack for the time between ban and check.
            long expected = LocalDateTime.now().plusYears(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            assertTrue(Math.abs(bans.getLong(path + "expires-at") - expected) < 60_000);
            assertTrue(bans.getString(path + "reason").equals("being rude"));
        }
    }
}
