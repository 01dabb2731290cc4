/*
 * Reads the plugin's authentication settings into one immutable value. fromConfig pulls each key
 * from a Bukkit FileConfiguration and clamps numeric values into fixed ranges. It turns duration
 * text into Duration through DurationParser and builds the nested JDBC and message records.
 * Session settings look first under auth.session-* and then under session.*. normalizeWelcomeLines
 * makes sure the welcome list is never null or empty.
 */
package com.pellarix.auth;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Durations here are never null, because each DurationParser call supplies a non-null fallback.
 * The integer fields already hold their clamped values.
 */
public record AuthSettings(
    boolean enabled,
    int loginTimeoutSeconds,
    Duration chatReminderInterval,
    int bcryptCost,
    boolean sessionEnabled,
    Duration sessionDuration,
    StorageType storageType,
    JdbcSettings mysql,
    JdbcSettings mariadb,
    String sqliteFile,
    int databasePoolSize,
    boolean ipLimitEnabled,
    int ipLimitMaxPlayers,
    Duration ipLimitWindow,
    AuthMessages messages
) {

    /**
     * Every getter has a default, so a missing key yields the built-in value. A duration string
     * that is present but unreadable also yields the default, because DurationParser returns its
     * fallback.
     */
    public static AuthSettings fromConfig(FileConfiguration config) {
        boolean enabled = config.getBoolean("auth.enabled", true);
        // The login timeout is floored at 5 seconds. A configured 2, 0 or negative value all
        // become 5, and 60 stays 60.
        int loginTimeout = Math.max(5, config.getInt("auth.login-timeout", 60));
      Duration chatReminderInterval = DurationParser.parse(
          config.getString("auth.chat-reminder-interval", "10s"),
          Duration.ofSeconds(10)
      );

        // The bcrypt cost is clamped to 4..15, so 20 becomes 15 and 1 becomes 4. This is the same
        // range that PasswordHasher.setCost enforces.
        int bcryptCost = Math.max(4, Math.min(15, config.getInt("auth.bcrypt-cost", 12)));
        // Because of the nested default, auth.session-enabled wins when present, then
        // session.enabled, then true. The session duration string below is resolved in the same
        // order before parsing.
        boolean sessionEnabled = config.getBoolean("auth.session-enabled", config.getBoolean("session.enabled", true));
        String sessionDurationRaw = config.getString("auth.session-duration", config.getString("session.duration", "30m"));
        Duration sessionDuration = DurationParser.parse(sessionDurationRaw, Duration.ofMinutes(30));

        // A missing, misspelled or unknown type name resolves to SQLITE through
        // StorageType.fromName.
        StorageType storageType = StorageType.fromName(config.getString("auth.database.type", "sqlite"));
        // Both JDBC blocks are read whatever storage type is chosen, so each record holds values
        // even when that backend is unused.
        JdbcSettings mysql = new JdbcSettings(
            config.getString("auth.database.mysql.host", "127.0.0.1"),
            config.getInt("auth.database.mysql.port", 3306),
            config.getString("auth.database.mysql.database", "lobbynexus"),
            config.getString("auth.database.mysql.username", "root"),
            config.getString("auth.database.mysql.password", ""),
          config.getBoolean("auth.database.mysql.ssl", false)
        );
        JdbcSettings mariadb = new JdbcSettings(
            config.getString("auth.database.mariadb.host", "127.0.0.1"),
            config.getInt("auth.database.mariadb.port", 3306),
            config.getString("auth.database.mariadb.database", "lobbynexus"),
            config.getString("auth.database.mariadb.username", "root"),
            config.getString("auth.database.mariadb.password", ""),
          config.getBoolean("auth.database.mariadb.ssl", false)
        );
        String sqliteFile = config.getString("auth.database.sqlite.file", "auth.db");
        // The pool size is at least 1, so 0 or a negative value becomes 1.
        int poolSize = Math.max(1, config.getInt("auth.database.pool-size", 10));

        boolean ipLimitEnabled = config.getBoolean("ip-limit.enabled", true);
        // At least one player is allowed per address. The window falls back to 5 minutes when
        // missing or unparseable.
        int ipLimitMaxPlayers = Math.max(1, config.getInt("ip-limit.max-players", 2));
        Duration ipLimitWindow = DurationParser.parse(config.getString("ip-limit.window", "5m"), Duration.ofMinutes(5));

        List<String> welcomeLines = normalizeWelcomeLines(config.getStringList("auth.messages.welcome"));

        // The arguments must follow the component order of AuthMessages exactly. All of them but
        // the last are Strings, so swapping two would still compile and show the wrong text.
        AuthMessages messages = new AuthMessages(
            config.getString("auth.messages.bossbar", "Login required - {seconds} seconds remaining"),
            config.getString("auth.messages.actionbar.unknown", "Authenticate using /login or /register"),
            config.getString("auth.messages.actionbar.login", "Login using /login <password>"),
            config.getString("auth.messages.actionbar.register", "Register using /register <password> <password>"),
            config.getString("auth.messages.title.returning.title", "Welcome back"),
            config.getString("auth.messages.title.returning.subtitle", "Use /login <password>"),
            config.getString("auth.messages.title.new.title", "Welcome"),
            config.getString("auth.messages.title.new.subtitle", "Register using /register <password> <password>"),
            config.getString("auth.messages.title.session-restored.title", "Welcome back"),
            config.getString("auth.messages.title.session-restored.subtitle", "Session restored."),
                config.getString("auth.messages.title.registered.title", "Registered"),
                config.getString("auth.messages.title.registered.subtitle", "You are now logged in."),
                config.getString("auth.messages.title.login-success.title", "Login successful"),
                config.getString("auth.messages.title.login-success.subtitle", "Authentication complete."),
            config.getString("auth.messages.title.logged-out.title", "Logged out"),
            config.getString("auth.messages.title.logged-out.subtitle", "Use /login <password>"),
            welcomeLines
        );

        return new AuthSettings(
            enabled,
            loginTimeout,
            chatReminderInterval,
            bcryptCost,
            sessionEnabled,
            sessionDuration,
            storageType,
            mysql,
            mariadb,
            sqliteFile,
            poolSize,
            ipLimitEnabled,
            ipLimitMaxPlayers,
            ipLimitWindow,
            messages
        );
    }

    /**
     * Drops null entries from the configured list. It returns the built-in defaults when the list
     * is null, empty or made only of nulls. Either result is unmodifiable, since both List.of and
     * List.copyOf produce immutable lists.
     */
    private static List<String> normalizeWelcomeLines(List<String> configuredLines) {
        List<String> defaults = List.of(
            "<gradient:#35c9ff:#00a5ff><bold>SERVER INFORMATION!</bold></gradient>",
            "<gray>We'd like to welcome you to <aqua><bold>Nexus</bold></aqua></gray>",
            "<gray>Thank you for choosing <aqua><bold>us</bold></aqua> as your favorite server!</gray>",
            "<gray>Some useful links you can have a look at:</gray>",
            "<gray>-> <click:open_url:https://chat.example/invite><aqua><underlined>DISCORD</underlined></aqua></click></gray>",
            "<gray>-> <click:open_url:https://store.example/><green><underlined>STORE</underlined></green></click></gray>"
        );

        List<String> source = (configuredLines == null || configuredLines.isEmpty()) ? defaults : configuredLines;
        List<String> lines = new ArrayList<>(source.size());
        for (String line : source) {
            if (line == null) {
                continue;
            }
            lines.add(line);
        }

        // Reached when every configured entry was null, such as a list holding a single null.
        // Falling back here keeps the welcome list non-empty.
        if (lines.isEmpty()) {
            return defaults;
        }

        return List.copyOf(lines);
    }

    public enum StorageType {
        MYSQL,
        MARIADB,
        SQLITE;

        /**
         * Trims and lowercases with Locale.ROOT, so " MySQL " gives MYSQL regardless of the server
         * locale. Null and any unrecognised name give SQLITE.
         */
        static StorageType fromName(String name) {
            if (name == null) {
                return SQLITE;
            }
            return switch (name.trim().toLowerCase(Locale.ROOT)) {
                case "mysql" -> MYSQL;
                case "mariadb" -> MARIADB;
                default -> SQLITE;
            };
        }
    }

    public record JdbcSettings(
        String host,
        int port,
        String database,
        String username,
        String password,
        boolean ssl
    ) {
    }

    /**
     * Text templates for the bossbar, action bar and title messages shown during authentication,
     * plus the welcome lines. The default bossbar text carries a {seconds} placeholder.
     */
    public record AuthMessages(
        String bossBarText,
        String actionBarUnknown,
        String actionBarLogin,
        String actionBarRegister,
        String titleReturning,
        String subtitleReturning,
        String titleNew,
        String subtitleNew,
        String titleSessionRestored,
        String subtitleSessionRestored,
        String titleRegistered,
        String subtitleRegistered,
            String titleLoginSuccess,
            String subtitleLoginSuccess,
        String titleLoggedOut,
        String subtitleLoggedOut,
        List<String> welcomeLines
    ) {
    }
}
