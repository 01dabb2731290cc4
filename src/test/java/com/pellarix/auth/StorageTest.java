/*
 * Runs the server against a live MariaDB database through both the mariadb and the mysql storage
 * types. It checks that accounts survive a restart and that an unreachable database falls back to
 * SQLite. It also checks that an older SQLite table without registration_ip is migrated, with the
 * old last_ip becoming registration_ip. The MariaDB accounts table is dropped before each test, so
 * every test starts without it.
 */
package com.pellarix.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pellarix.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

/**
 * MariaDB is found through MARIADB_HOST and MARIADB_PORT (127.0.0.1:3306 by default), with the
 * database, user and password that .ci/run creates.
 */
class StorageTest {
    private static final String HOST = System.getenv().getOrDefault("MARIADB_HOST", "127.0.0.1");
    private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("MARIADB_PORT", "3306"));
    private static final String DATABASE = "pellarix_test";
    private static final String USER = "pellarix";
    private static final String PASSWORD = "pellarix";

    @TempDir
    File root;

    private static Connection mariadb() throws Exception {
        // The test's own connection, apart from the server's, so counts show what the server has
        // written.
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
    }

    @BeforeEach
    void dropTable() throws Exception {
        try (Connection connection = mariadb()) {
            // Dropping rather than emptying the table means the server must create it again on
            // start.
            connection.createStatement().execute("DROP TABLE IF EXISTS lobby_auth_accounts");
        }
    }

    private static Object[] server(String type, int port) {
        // Builds path, value pairs for TestServer.start under auth.database.<type>., so one helper
        // serves both types; the port is a parameter so a closed one can be given.
        String prefix = "auth.database." + type + ".";
        return new Object[] {"auth.database.type", type, prefix + "host", HOST, prefix + "port", port,
                prefix + "database", DATABASE, prefix + "username", USER, prefix + "password", PASSWORD};
    }

    private static int accounts(String name) throws Exception {
        try (Connection connection = mariadb();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM lobby_auth_accounts WHERE username = ?")) {
            statement.setString(1, name);
            // COUNT(*) always yields one row, so the result of next is not checked.
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void mariadbKeepsAccountsAcrossRestarts() throws Exception {
        try (TestServer server = TestServer.start(root, server("mariadb", PORT))) {
            server.until("Auth database initialized using mariadb.");
            server.register("Steve", "127.0.0.2", "pw1");
            assertEquals(1, accounts("Steve"));
            // Restarting without settings keeps config.yml, so the second start uses the same
            // database and the old password still logs in.
            server.restart();
            server.run("join Steve 127.0.0.3", "chat Steve /login pw1");
            server.until("Steve <- AUTH | Login successful.");
        }
    }

    @Test
    void mysqlDriverWorksAgainstTheSameServer() throws Exception {
        // The same database server, reached through the mysql type that the log line names.
        try (TestServer server = TestServer.start(root, server("mysql", PORT))) {
            server.until("Auth database initialized using mysql.");
            server.register("Alex", "127.0.0.2", "pw1");
            assertEquals(1, accounts("Alex"));
        }
    }

    @Test
    void unreachableServerFallsBackToSqlite() throws Exception {
        int closedPort;
        // Port 0 takes a free port, and closing the socket leaves nothing listening there when the
        // server tries it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (TestServer server = TestServer.start(root, server("mariadb", closedPort))) {
            server.until("Primary auth database failed (mariadb). Falling back to SQLite");
            server.until("Auth database initialized using sqlite.");
            // Registration still works after the fallback, so the SQLite store is in use.
            server.register("Steve", "127.0.0.2", "pw1");
        }
    }

    @Test
    void olderSqliteTableIsMigrated() throws Exception {
        File database = new File(root, "plugins/PellaRix/auth.db");
        database.getParentFile().mkdirs();
        // The older table has seven columns and no registration_ip; the row gets a real bcrypt
        // hash at cost 4 so /login can check it.
        AuthTest.sql(database, "CREATE TABLE lobby_auth_accounts (uuid VARCHAR(36) PRIMARY KEY, username VARCHAR(16) NOT NULL,"
                + " username_lower VARCHAR(16) NOT NULL UNIQUE, password_hash VARCHAR(100) NOT NULL,"
                + " registration_date BIGINT NOT NULL, last_login BIGINT NOT NULL, last_ip VARCHAR(64) NOT NULL)");
        AuthTest.sql(database, "INSERT INTO lobby_auth_accounts VALUES (?, ?, ?, ?, 0, 0, ?)",
                UUID.nameUUIDFromBytes("OfflinePlayer:Old".getBytes(StandardCharsets.UTF_8)).toString(), "Old", "old",
                BCrypt.hashpw("pw1", BCrypt.gensalt(4)), "127.0.0.8");
        try (TestServer server = TestServer.start(root)) {
            server.until("Database migration completed successfully.");
            server.until("Auth module enabled.");
            server.run("join Old 127.0.0.2", "chat Old /login pw1");
            server.until("Old <- AUTH | Login successful.");
        }
        // After stop, the migrated row has registration_ip filled from its old last_ip.
        assertEquals(1, AuthTest.sql(database,
                "SELECT COUNT(*) FROM lobby_auth_accounts WHERE username = ? AND registration_ip = ?", "Old", "127.0.0.8"));
    }
}
