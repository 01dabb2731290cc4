/*
 * Bootstraps the plugin: it sets the static instance, opens the Adventure audience bridge, writes
 * the default config and messages.yml, and then builds the ban service and the auth manager that
 * the listeners and commands receive. The connection-security listener, with its global and per-IP
 * limits, is registered first; the ban listener and ban commands follow, before auth setup runs.
 * The auth listeners and commands are registered only after the auth manager initializes and
 * reports itself enabled, and a failure there disables the whole plugin. onDisable releases the
 * bridge and both services, skipping any that were never created.
 */
package com.pellarix;

import com.pellarix.auth.AuthCommand;
import com.pellarix.auth.AuthListener;
import com.pellarix.auth.AuthManager;
import com.pellarix.auth.ChangePasswordCommand;
import com.pellarix.auth.CommandBlockListener;
import com.pellarix.auth.LoginCommand;
import com.pellarix.auth.LogoutCommand;
import com.pellarix.auth.RegisterCommand;
import com.pellarix.ban.BanListener;
import com.pellarix.ban.BanService;
import com.pellarix.commands.PremanentBanCommand;
import com.pellarix.commands.TempBanCommand;
import com.pellarix.commands.UnbanCommand;
import com.pellarix.config.Messages;
import com.pellarix.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import com.pellarix.security.ConnectionSecurityListener;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PellaRixPlugin extends JavaPlugin {
    private AuthManager authManager;
    private BanService banService;
    private BukkitAudiences adventure;
    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null only before the
     * first enable.
     */
    private static PellaRixPlugin instance;

    public static PellaRixPlugin getInstance() {
        return instance;
    }

    /**
     * Throws instead of returning null, because the field is non-null only between onEnable
     * creating the bridge and onDisable closing it.
     */
    public BukkitAudiences adventure() {
        if (this.adventure == null) {
            throw new IllegalStateException("Tried to access Adventure when the plugin was disabled!");
        }
        return this.adventure;
    }

    @Override
    public void onEnable() {
        instance = this;
        this.adventure = BukkitAudiences.create(this);
        // saveResource with false leaves an existing messages.yml untouched, and Messages is
        // initialized before any service, listener or command is created.
        saveDefaultConfig();
        saveResource("messages.yml", false);
        File messagesFile = new File(getDataFolder(), "messages.yml");
        Messages.init(YamlConfiguration.loadConfiguration(messagesFile));
        this.banService = new BanService(this);
        this.authManager = new AuthManager(this);
        boolean connectionSecurityEnabled = getConfig().getBoolean("security.connection.enabled", true);
        // Both limits are clamped to minimums: a configured global rate of 5 becomes 10, and 1
        // allowed attempt per IP becomes 3.
        int globalConnectionsPerSecond = Math.max(10, getConfig().getInt("security.connection.global-max-per-second", 80));
        int ipMaxAttempts = Math.max(3, getConfig().getInt("security.connection.ip-max-attempts", 8));
        // An unparseable or non-positive window such as "abc" or "0s" falls back to ten seconds,
        // and the listener receives it in milliseconds, which is 10000 for the default.
        Duration ipWindow = parseDuration(getConfig().getString("security.connection.ip-window", "10s"),
                Duration.ofSeconds(10));
        String securityKickMessage = getConfig().getString("security.connection.kick-message",
                "Too many connection attempts. Please try again shortly.");
        if (connectionSecurityEnabled) {
            getServer().getPluginManager().registerEvents(
                    new ConnectionSecurityListener(
                            this,
                            globalConnectionsPerSecond,
                            ipMaxAttempts,
                            ipWindow.toMillis(),
                            securityKickMessage),
                    this);
        }
        getServer().getPluginManager().registerEvents(new BanListener(this.banService), this);
        // The ban commands are registered before auth setup, so they are in place whether auth
        // turns out enabled or disabled.
        registerCommand("tempban", new TempBanCommand(this, this.banService, this.authManager));
        registerCommand("premanentban", new PremanentBanCommand(this, this.banService, this.authManager));
        registerCommand("unban", new UnbanCommand(this.banService));
        try {
            this.authManager.initialize();
            if (this.authManager.isEnabled()) {
                getServer().getPluginManager().registerEvents(new AuthListener(this.authManager), this);
                getServer().getPluginManager().registerEvents(new CommandBlockListener(this.authManager), this);
                registerCommand("register", new RegisterCommand(this.authManager));
                registerCommand("login", new LoginCommand(this.authManager));
                registerCommand("changepassword", new ChangePasswordCommand(this.authManager));
                registerCommand("logout", new LogoutCommand(this.authManager));
                registerCommand("auth", new AuthCommand(this.authManager));
                getLogger().info("Auth module enabled.");
            } else {
                getLogger().info("Auth module disabled by config.");
            }
        } catch (Exception ex) {
            // Any exception, including one from initialize, disables the plugin and returns early;
            // disabling runs onDisable, which shuts down the services that already exist.
            getLogger().severe("Failed to initialize auth module: " + ex.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Ultimate Auth enabled.");
    }

    @Override
    public void onDisable() {
        // Each resource is null-checked because enabling may have stopped before it was created.
        if (this.adventure != null) {
            this.adventure.close();
            this.adventure = null;
        }
        if (this.banService != null) {
            this.banService.shutdown();
        }
        if (this.authManager != null) {
            this.authManager.shutdown();
        }
        getLogger().info("Ultimate Auth disabled.");
    }

    /**
     * A command missing from plugin.yml is only logged and skipped, which leaves that command with
     * no handler. An executor that also implements TabCompleter handles completion as well.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().warning("Command not found in plugin.yml: " + name);
            return;
        }
        cmd.setExecutor(executor);
        if (executor instanceof TabCompleter completer) {
            cmd.setTabCompleter(completer);
        }
    }

    public AuthManager getAuthManager() {
        return this.authManager;
    }

    /**
     * Accepts a positive integer with an optional unit and optional whitespace in between, after
     * trimming and lowercasing. For example, "10s" and "10" give 10 seconds, "2 Min" gives 2
     * minutes and "500ms" gives 500 milliseconds. Decimals like "1.5m", unknown units, zero, and
     * digits too large for a long all return the fallback.
     */
    private static Duration parseDuration(String raw, Duration fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = Pattern.compile("^(\\d+)\\s*([a-zA-Z]*)$").matcher(normalized);
        if (!matcher.matches()) {
            return fallback;
        }

        long amount;
        try {
            amount = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException ex) {
            return fallback;
        }
        if (amount <= 0) {
            return fallback;
        }

        String unit = matcher.group(2);
        return switch (unit) {
            case "ms", "milli", "millis", "millisecond", "milliseconds" -> Duration.ofMillis(amount);
            case "", "s", "sec", "secs", "second", "seconds" -> Duration.ofSeconds(amount);
            case "m", "min", "mins", "minute", "minutes" -> Duration.ofMinutes(amount);
            case "h", "hr", "hrs", "hour", "hours" -> Duration.ofHours(amount);
            case "d", "day", "days" -> Duration.ofDays(amount);
            default -> fallback;
        };
    }
}
