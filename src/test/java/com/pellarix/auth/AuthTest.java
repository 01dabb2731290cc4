/*
 * Drives a whole server through console lines to check the player side of authentication:
 * registering, logging in, password changes, sessions, the login timeout, what a locked player may
 * do, IP limits and the /auth admin commands. Each test runs in its own temporary folder. The sql
 * helper reads or edits the SQLite account file directly, to check stored rows or to plant an
 * account the server did not create. Replies are matched as substrings of printed lines, so each
 * test depends on the wording in messages.yml.
 */
package com.pellarix.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellarix.PellaRixPlugin;
import com.pellarix.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthTest {

    @TempDir
    File root;

    /** Runs SQL on the SQLite file with the values as parameters; a query gives its first number. */
    static int sql(File database, String sql, Object... values) throws Exception {
        // A new connection for each call, closed together with the statement by
        // try-with-resources.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, so value i fills placeholder i + 1.
                statement.setObject(i + 1, values[i]);
            }
            // When execute returns false the statement was an update, and its result is the
            // changed row count; a query gives its first column of the first row, or 0 when there
            // are no rows.
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet rs = statement.getResultSet()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    @Test
    void joinPromptsUnlessTransferredOrNpc() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw1");
            // Rejoining from a different address does not restore the session, so the boss bar and
            // the login prompt appear, not the register prompt.
            server.run("quit Steve", "join Steve 127.0.0.3");
            server.until("Steve bossbar: ");
            server.until("Steve <- AUTH | Welcome back. Use /login <password>");

            // The transferred and npc flags mark joins that skip the prompt. The transferred
            // player's command reaches the server, shown by the unknown command reply, and the
            // half second wait gives any prompt time to print before its absence is checked.
            server.run("join Tom 127.0.0.4 transferred", "join Nick 127.0.0.5 npc", "chat Tom /spawn", "wait 0.5");
            server.until("Tom <- Unknown command");
            assertFalse(server.printed("Tom bossbar"));
            assertFalse(server.printed("Nick bossbar"));
            assertFalse(server.printed("Nick <- AUTH"));
        }
    }

    @Test
    void registerCreatesTheAccountAndRefusesBadForms() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Steve 127.0.0.2", "wait 2", "chat Steve /register pw1 pw1", "wait 2");
            assertTrue(server.printed("Steve <- SERVER INFORMATION!"));
            assertTrue(server.printed("Steve <- AUTH | Registration complete."));
            // A stored hash starting with $2a$ and the joining address as registration_ip show the
            // row was written by the register command.
            assertEquals(1, sql(server.file("auth.db"), "SELECT COUNT(*) FROM lobby_auth_accounts"
                    + " WHERE username = ? AND registration_ip = ? AND password_hash LIKE ?", "Steve", "127.0.0.2", "$2a$%"));

            // After logout the player sends a mismatch, a 73 character password (one over the 72
            // the message names) and a repeat registration; this run of refused forms ends in a
            // kick.
            server.run("chat Steve /logout", "chat Steve /register pw1 pw2",
                    "chat Steve /register " + "x".repeat(73) + " " + "x".repeat(73), "chat Steve /register pw1 pw1");
            server.until("Steve <- AUTH | Passwords do not match.");
            server.until("Steve <- AUTH | Password is too long. Max length is 72 characters.");
            server.until("Steve <- AUTH | You are already registered. Use /login <password>.");
            server.until("Steve kicked: AUTH | Too many invalid register attempts.");

            // Plants an account for the name under a random id, so a player joining under that
            // name with another id finds it taken on both register and login.
            sql(server.file("auth.db"), "INSERT INTO lobby_auth_accounts VALUES (?, ?, ?, ?, 0, 0, ?, ?)",
                    UUID.randomUUID().toString(), "Alex", "alex", "x", "127.0.0.9", "127.0.0.9");
            server.run("join Alex 127.0.0.3", "chat Alex /register pw pw");
            server.until("Alex <- AUTH | That username is already registered by another account.");
            server.run("chat Alex /login pw");
            server.until("Alex <- AUTH | This username is already registered to a different account.");
        }
    }

    @Test
    void loginKicksAtTheThirdWrongPassword() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw1");
            // Three wrong passwords in one visit: the counter reads 1/3, then 2/3, and the third
            // ends in a kick.
            server.run("quit Steve", "join Steve 127.0.0.3", "chat Steve /login nope");
            server.until("Steve <- AUTH | Invalid password.");
            server.until("Invalid attempt 1/3 | Remaining: 2");
            server.run("chat Steve /login nope");
            server.until("Invalid attempt 2/3 | Remaining: 1");
            server.run("chat Steve /login nope");
            server.until("Steve kicked: AUTH | Too many invalid login attempts.");

            // After rejoining, the right password succeeds at once, so the kick did not lock the
            // account; a name with no account is told to register instead.
            server.run("join Steve 127.0.0.3", "chat Steve /login pw1");
            server.until("Steve <- AUTH | Login successful.");
            server.run("join Alex 127.0.0.4", "chat Alex /login pw1");
            server.until("Alex <- AUTH | You are not registered. Use /register <password> <password>.");
        }
    }

    @Test
    void changePasswordNeedsTheOldPassword() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw1");
            // A wrong old password changes nothing; the later logout and login with the new
            // password proves the change was stored.
            server.run("chat Steve /changepassword wrong pw2");
            server.until("Steve <- AUTH | Old password is incorrect.");
            server.run("chat Steve /changepassword pw1 pw2");
            server.until("Steve <- AUTH | Password updated successfully.");
            server.run("chat Steve /logout", "chat Steve /login pw2");
            server.until("Steve <- AUTH | Login successful.");
        }
    }

    @Test
    void logoutLocksCommandsAgain() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw1");
            // The command sent right after logout is refused, showing logout puts the player back
            // under the lock.
            server.run("chat Steve /logout", "chat Steve /changepassword pw1 pw2");
            server.until("Steve <- AUTH | You have been logged out.");
            server.until("Steve <- AUTH | You must login first.");
            assertFalse(server.printed("Password updated"));
        }
    }

    @Test
    void sessionRestoresOnlyFromTheSameIpAndNotAfterLogout() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw1");
            // Server information on rejoin from the same address means the session logged the
            // player in without a prompt.
            server.run("quit Steve", "join Steve 127.0.0.2");
            server.until("Steve <- SERVER INFORMATION!");
            // After /logout even the same address gets the login prompt, so logout ends the
            // session.
            server.run("chat Steve /logout", "quit Steve", "join Steve 127.0.0.2");
            server.until("Steve <- AUTH | Welcome back. Use /login");
            server.run("chat Steve /login pw1");
            server.until("Steve <- AUTH | Login successful.");
            // After a fresh login, quitting and rejoining from another address still gets the
            // prompt.
            server.run("quit Steve", "join Steve 127.0.0.3");
            server.until("Steve <- AUTH | Welcome back. Use /login");
            assertFalse(server.printed("SERVER INFORMATION"));
        }
    }

    @Test
    void idlePlayerIsKickedAtTheTimeout() throws Exception {
        // The timeout is set to 5 seconds: at 4 seconds the boss bar shows its [RED] marker and
        // nobody is kicked yet, then the kick follows, and the npc join is never kicked.
        try (TestServer server = TestServer.start(root, "auth.login-timeout", 5)) {
            server.run("join Nick 127.0.0.3 npc", "join Steve 127.0.0.2", "wait 4");
            assertTrue(server.printed("Steve bossbar: ") && server.printed("[RED]"));
            assertFalse(server.printed("kicked"));
            server.until("Steve kicked: AUTH | You took too long to log in.");
            assertFalse(server.printed("Nick kicked"));
        }
    }

    @Test
    void lockedPlayerCanOnlyLoginOrRegister() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.run("join Steve 127.0.0.2", "chat Steve /spawn");
            server.until("Steve <- AUTH | You must login first.");
            server.run("chat Steve /server lobby");
            server.until("Steve <- AUTH | You must login before you can switch servers.");
            server.run("chat Steve hello");
            server.until("Steve <- AUTH | You must login first.");
            assertFalse(server.printed("<Steve> hello"));
            // Both a move and a teleport leave the locked player at the lock spot 0, 64, 0.
            server.run("move Steve 10 64 10");
            server.until("Steve at 0.0 64.0 0.0");
            server.run("teleport Steve 5 70 5");
            server.until("Steve at 0.0 64.0 0.0");

            // The id is built the way offline-mode servers derive it from a name, so the allowance
            // below is keyed to the joined player.
            UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
            PellaRixPlugin.getInstance().getAuthManager().allowNextUnauthenticatedTeleport(steve);
            // One allowance lets one teleport through: the second teleport is refused and the
            // player stays at 5, 70, 5.
            server.run("teleport Steve 5 70 5", "teleport Steve 6 70 6");
            server.until("Steve at 5.0 70.0 5.0");
            assertFalse(server.printed("Steve at 6.0"));

            server.run("chat Steve /login pw1");
            server.until("Steve <- AUTH | You are not registered.");
            server.run("chat Steve /register pw1 pw1");
            server.until("Steve <- AUTH | Registration complete.");
            // Once registered the lock is gone, so a move lands where it was sent and chat is
            // delivered.
            server.run("move Steve 10 64 10", "chat Steve hello");
            server.until("Steve at 10.0 64.0 10.0");
            server.until("Steve <- <Steve> hello");
        }
    }

    @Test
    void hiddenCommandsNeedTheBypassPermission() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw1");
            // Without the bypass permission, neither /pl nor the namespaced /bukkit:version gets
            // any reply; once it is granted, /pl reaches the server.
            server.run("chat Steve /pl", "chat Steve /bukkit:version");
            assertFalse(server.printed("Steve <- "));
            server.run("perm Steve lobbynexus.commandblock.bypass", "chat Steve /pl");
            server.until("Steve <- Unknown command");
        }
    }

    @Test
    void ipJoinLimitRefusesAThirdPlayerFromOneIp() throws Exception {
        try (TestServer server = TestServer.start(root, "ip-limit.max-players", 2)) {
            // With a limit of 2, the third join from one address is refused while a second address
            // joins; after quitting, the first player can rejoin, shown by two join lines.
            server.run("join A 127.0.0.5", "join B 127.0.0.5", "join C 127.0.0.5", "join D 127.0.0.6", "quit A", "join A 127.0.0.5");
            server.until("C refused: Too many players have joined from your IP.");
            assertTrue(server.printed("D joined"));
            assertEquals(2, server.count("A joined"));
        }
    }

    @Test
    void registrationIpLimitRefusesAnotherAccount() throws Exception {
        try (TestServer server = TestServer.start(root, "ip-limit.max-players", 2, "ip-limit.window", "1s")) {
            server.register("A", "127.0.0.5", "pw");
            server.register("B", "127.0.0.5", "pw");
            // The two registered players quit and the 1 second window passes, so the third player
            // is let in from that address, yet registration still counts the two accounts there
            // and refuses a third, while the other address registers.
            server.run("quit A", "quit B", "wait 1.2", "join C 127.0.0.5", "join D 127.0.0.6", "wait 0.5",
                    "chat C /register pw pw", "chat D /register pw pw");
            server.until("C <- AUTH | Too many accounts have registered from your IP. Limit: 2.");
            server.until("D <- AUTH | Registration complete.");
        }
    }

    @Test
    void authAdminCommands() throws Exception {
        try (TestServer server = TestServer.start(root)) {
            server.register("Steve", "127.0.0.2", "pw1");
            // Reset sends the player back to the prompt, changepassword leaves only the new
            // password working, and unregister removes the account.
            server.run("auth reset Steve");
            server.until("console <- AUTH | Authentication reset for Steve.");
            server.until("Steve bossbar: ");
            server.run("auth changepassword Steve pw2");
            server.until("console <- AUTH | Password updated successfully for Steve.");
            server.run("chat Steve /login pw1");
            server.until("Steve <- AUTH | Invalid password.");
            server.run("chat Steve /login pw2");
            server.until("Steve <- AUTH | Login successful.");
            server.run("auth unregister Steve");
            server.until("console <- AUTH | Unregistered account for Steve.");
            server.run("chat Steve /login pw2");
            server.until("Steve <- AUTH | You are not registered.");

            server.register("Alex", "127.0.0.3", "pw");
            // A player without the admin permission is refused, and an unknown subcommand from the
            // console gets the usage text.
            server.run("chat Alex /auth reload", "auth wipe");
            server.until("Alex <- AUTH | You do not have permission to use this command.");
            server.until("console <- AUTH | Usage: /auth reset <player>");

            // Turning auth.enabled off and reloading disables the module, so a new player's
            // command reaches the server with no lock.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.file("config.yml"));
            config.set("auth.enabled", false);
            config.save(server.file("config.yml"));
            server.run("auth reload", "join Bob 127.0.0.4", "chat Bob /spawn");
            server.until("console <- AUTH | Auth module disabled by configuration.");
            server.until("Bob <- Unknown command");
        }
    }
}
