/*
 * Gates players behind password login or registration, holding per-player auth state in concurrent
 * sets and maps that the server thread and a database thread pool both touch. A join puts the
 * player into a loading state with a boss-bar countdown and prompt. The account is then looked up
 * off-thread, and the result either restores a saved session or switches the prompt to login or
 * register mode. Each database action goes through runDbAsync on the dedicated executor and hands
 * its result to runOnMain, so follow-up state changes and Bukkit calls run on the server thread. A
 * one-second repeating task drives reminders and kicks players past their deadline, while failed
 * attempts add up to a kick at three. Until initialize or executeReload stores settings, isEnabled
 * is false and most entry points behave as if auth were off.
 */
package com.pellarix.auth;

import com.pellarix.PellaRixPlugin;
import com.pellarix.config.Messages;
import com.pellarix.libs.kyori.adventure.text.Component;
import com.pellarix.libs.kyori.adventure.text.format.NamedTextColor;
import com.pellarix.libs.kyori.adventure.text.format.TextDecoration;
import com.pellarix.libs.kyori.adventure.title.Title;
import com.pellarix.util.MessageUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns all authentication state for online players; the collections below are concurrent because
 * database callbacks, command handlers and the prompt timer all read or change them.
 */
public final class AuthManager {

    /**
     * Cap on failed attempts before a kick; registerFailedAttempt kicks on the third, and the
     * registered-player chat reminder prints this number.
     */
    private static final int LOGIN_ATTEMPTS = 3;

    private final PellaRixPlugin plugin;
    private final AuthDatabase database;
    private final PasswordHasher passwordHasher;
    private final SessionManager sessionManager;
    private final IpLimitService ipLimitService;
    private final ExecutorService dbExecutor;

    /**
     * UUIDs that passed login, registration, session restore or transfer, or that joined while
     * auth was off; isAuthenticationRequired is the negation of membership here.
     */
    private final Set<UUID> authenticatedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Players whose join-time account lookup is in flight; added in handleJoin and removed when
     * that lookup returns, on quit, timeout, success, reset or unregister.
     */
    private final Set<UUID> loadingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * One-shot passes: allowNextUnauthenticatedTeleport adds a UUID and
     * consumeAllowedUnauthenticatedTeleport removes it, reporting whether it was present.
     */
    private final Set<UUID> allowedUnauthenticatedTeleports = ConcurrentHashMap.newKeySet();
    /**
     * Failed attempt counts per player, cleared on success, quit, kick, or when a reload disables
     * auth.
     */
    private final Map<UUID, Integer> failedAuthAttempts = new ConcurrentHashMap<>();
    /**
     * Prompt data for players who still have to authenticate; tickPrompts walks this map each
     * second.
     */
    private final Map<UUID, PromptState> promptStates = new ConcurrentHashMap<>();
    /**
     * Boss bars keyed by the same UUIDs as promptStates; removePrompt drops both together.
     */
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by initialize and executeReload; volatile so every thread sees the
     * latest snapshot, and readers copy it to a local before null checks.
     */
    private volatile AuthSettings settings;
    /**
     * Handle of the one-second tickPrompts timer; null when no timer is running.
     */
    private BukkitTask promptTask;

    /**
     * Builds collaborators with built-in defaults (cost 12, 30-minute sessions enabled, two
     * players per IP in a 5-minute window); initialize and executeReload overwrite them from
     * config.
     */
    public AuthManager(PellaRixPlugin plugin) {
        this.plugin = plugin;
        this.database = new AuthDatabase(plugin);
        this.passwordHasher = new PasswordHasher(12);
        this.sessionManager = new SessionManager(true, Duration.ofMinutes(30));
        this.ipLimitService = new IpLimitService(true, 2, Duration.ofMinutes(5));

        // Half the available cores, but never fewer than two: 8 cores give 4 threads, 2 or 3 cores
        // give 2.
        int threadCount = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "lobbyskyhaven-Auth-DB");
            // Daemon threads do not keep the JVM from exiting while a database task is pending.
            thread.setDaemon(true);
            return thread;
        };
        this.dbExecutor = Executors.newFixedThreadPool(threadCount, threadFactory);
    }

    /**
     * Applies config to the hasher, session and IP-limit services even when auth is disabled, then
     * opens storage and starts the prompt timer only when it is enabled. A SQLException from
     * storage setup propagates to the caller.
     */
    public void initialize() throws SQLException {
        AuthSettings loaded = AuthSettings.fromConfig(plugin.getConfig());
        settings = loaded;
        passwordHasher.setCost(loaded.bcryptCost());
        sessionManager.configure(loaded.sessionEnabled(), loaded.sessionDuration());
        ipLimitService.configure(loaded.ipLimitEnabled(), loaded.ipLimitMaxPlayers(), loaded.ipLimitWindow());

        if (!loaded.enabled()) {
            return;
        }

        // Runs on the calling thread here, whereas executeReload initializes storage on the
        // database executor.
        database.initialize(loaded);
        plugin.getLogger().info("Auth database initialized using " + database.activeStorage().name().toLowerCase(Locale.ROOT) + ".");
        startPromptTask();
    }

    /**
     * Cancels the timer first so no tick runs against the maps being cleared, then closes storage
     * and calls shutdownNow, which interrupts running database tasks and drops queued ones.
     */
    public void shutdown() {
        if (promptTask != null) {
            promptTask.cancel();
            promptTask = null;
        }

        // Detaches every viewer from each bar before the map is emptied.
        for (BossBar bossBar : bossBars.values()) {
            bossBar.removeAll();
        }
        bossBars.clear();
        promptStates.clear();
        loadingPlayers.clear();
        allowedUnauthenticatedTeleports.clear();
        failedAuthAttempts.clear();
        authenticatedPlayers.clear();
        sessionManager.clear();

        database.close();
        dbExecutor.shutdownNow();
    }

    /**
     * Reads the volatile field once so the null check and enabled() see the same object; false
     * before any settings are loaded.
     */
    public boolean isEnabled() {
        AuthSettings current = settings;
        return current != null && current.enabled();
    }

    /**
     * True only while auth is on and the player is not in authenticatedPlayers.
     */
    public boolean isAuthenticationRequired(Player player) {
        if (!isEnabled()) {
            return false;
        }
        return !authenticatedPlayers.contains(player.getUniqueId());
    }

    /**
     * Allows the join when auth is off or the address is null; otherwise IpLimitService decides,
     * keyed on the textual host address.
     */
    public boolean allowJoinFromIp(InetAddress address, UUID playerUuid) {
        if (!isEnabled()) {
            return true;
        }
        if (address == null) {
            return true;
        }
        return ipLimitService.allowJoin(address.getHostAddress(), playerUuid);
    }

    /**
     * Disabled auth and null or blank names return an already completed empty future without using
     * the executor; a database error completes the returned future exceptionally.
     */
    public CompletableFuture<Optional<String>> findLastKnownIp(String username) {
        if (!isEnabled() || username == null || username.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return runDbAsync(() -> database.findByUsername(username).map(AuthAccount::lastIp));
    }

    /**
     * Only the login and register labels pass after normalizeCommand; for example "/Plugin:LOGIN
     * secret" becomes "Plugin:LOGIN secret", then "Plugin:LOGIN", then "LOGIN", and finally
     * "login".
     */
    public boolean isAllowedUnauthenticatedCommand(String rawMessage) {
        String normalized = normalizeCommand(rawMessage);
        return normalized.equals("login") || normalized.equals("register");
    }

    /**
     * Hands out a clone of the location captured when the prompt was first created, so callers
     * cannot move the stored anchor; null when there is no prompt or anchor.
     */
    public Location movementLockLocation(UUID playerUuid) {
        PromptState state = promptStates.get(playerUuid);
        if (state == null || state.movementLockLocation == null) {
            return null;
        }
        return state.movementLockLocation.clone();
    }

    /**
     * Ignored while auth is off, so no pass is stored then.
     */
    public void allowNextUnauthenticatedTeleport(UUID playerUuid) {
        if (!isEnabled()) {
            return;
        }
        allowedUnauthenticatedTeleports.add(playerUuid);
    }

    /**
     * Does not check isEnabled; returns false when no pass was granted.
     */
    public boolean consumeAllowedUnauthenticatedTeleport(UUID playerUuid) {
        return allowedUnauthenticatedTeleports.remove(playerUuid);
    }

    /**
     * With auth off, or for a transferred connection, the player is marked authenticated at once
     * and collision is turned on. Otherwise the player loses access and collision, and a prompt
     * with unknown registration starts before the async account lookup. The lookup callback kicks
     * on error, restores a valid session, or records whether the player is registered.
     */
    public void handleJoin(Player player) {
        if (!isEnabled()) {
            authenticatedPlayers.add(player.getUniqueId());
            setAuthenticationCollision(player, true);
            return;
        }

        UUID uuid = player.getUniqueId();
        // A transferred player skips the prompt entirely, and any stale loading flag or prompt is
        // dropped.
        if (player.isTransferred()) {
            loadingPlayers.remove(uuid);
            removePrompt(uuid);
            authenticatedPlayers.add(uuid);
            setAuthenticationCollision(player, true);
            return;
        }

        long now = System.currentTimeMillis();
        // Absolute wall-clock deadline; a 60-second timeout at now = 1000 gives 61000.
        long deadline = now + (settings.loginTimeoutSeconds() * 1000L);
        authenticatedPlayers.remove(uuid);
        loadingPlayers.add(uuid);
        setAuthenticationCollision(player, false);
        hideLobbyItems(player);

        // The prompt exists before the lookup answers, so the countdown and movement anchor start
        // at join time.
        createOrUpdatePrompt(player, false, false, deadline, now + settings.chatReminderInterval().toMillis());

        // The callback hops to the main thread and can run after the player has left, which is why
        // isOnline is checked first.
        runDbAsync(() -> database.findByUuid(uuid)).whenComplete((account, throwable) -> runOnMain(() -> {
            loadingPlayers.remove(uuid);
            if (!player.isOnline()) {
                removePrompt(uuid);
                return;
            }
            if (throwable != null) {
                plugin.getLogger().warning("Auth lookup failed for " + player.getName() + ": " + throwable.getMessage());
                player.kickPlayer(MessageUtil.legacyText(authPrefix().append(MessageUtil.parse(Messages.get("auth.kick.service-unavailable")))));
                removePrompt(uuid);
                return;
            }

            // A null Optional is treated as no account.
            Optional<AuthAccount> existingAccount = account == null ? Optional.empty() : account;
            // A session counts only when an account exists for the UUID and sessionManager accepts
            // it for the player's current IP.
            if (existingAccount.isPresent() && sessionManager.hasValidSession(uuid, ipAddress(player))) {
                completeAuthentication(player);
                showTitle(player, Messages.get("auth.titles.session-restored.title"), Messages.get("auth.titles.session-restored.subtitle"));
                return;
            }

            // The prompt may already be gone, for example after a timeout kick; then nothing more
            // is shown.
            PromptState state = promptStates.get(uuid);
            if (state == null) {
                return;
            }
            state.registrationKnown = true;
            state.registered = existingAccount.isPresent();
            if (state.registered) {
                showPersistentAuthTitle(player, Messages.get("auth.titles.returning.title"), Messages.get("auth.titles.returning.subtitle"));
            } else {
                showPersistentAuthTitle(player, Messages.get("auth.titles.new.title"), Messages.get("auth.titles.new.subtitle"));
            }
            sendAuthChatReminder(player, state.registered);
            refreshBossBar(player, state, nowSecondsRemaining(state.deadlineMillis));
        }));
    }

    /**
     * A session is stored only if the player was authenticated at quit, keyed to the IP they had
     * then. Every per-player entry is cleared, so a rejoin starts fresh.
     */
    public void handleQuit(Player player) {
        if (!isEnabled()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        if (authenticatedPlayers.remove(uuid)) {
            sessionManager.storeSession(uuid, ipAddress(player));
        }
        loadingPlayers.remove(uuid);
        allowedUnauthenticatedTeleports.remove(uuid);
        failedAuthAttempts.remove(uuid);
        removePrompt(uuid);
    }

    /**
     * Cheap checks run on the calling thread first, and a mismatch or an over-long password counts
     * as a failed attempt. The existence checks, IP limit and hashing run on the database
     * executor, and the outcome is applied on the main thread.
     */
    public void executeRegister(Player player, String password, String confirmation) {
        if (!isEnabled()) {
            sendAuthMessage(player, "Authentication is disabled on this server.");
            return;
        }
        if (authenticatedPlayers.contains(player.getUniqueId())) {
            sendAuthMessage(player, "You are already logged in.");
            return;
        }
        if (!password.equals(confirmation)) {
            sendAuthMessage(player, "Passwords do not match.");
            registerFailedAttempt(player, "Too many invalid authentication attempts.");
            return;
        }
        // Passwords longer than 72 characters are refused here and in both change-password paths.
        if (password.length() > 72) {
            sendAuthMessage(player, "Password is too long. Max length is 72 characters.");
            registerFailedAttempt(player, "Too many invalid authentication attempts.");
            return;
        }

        UUID uuid = player.getUniqueId();
        String username = player.getName();
        String ipAddress = ipAddress(player);
        long now = System.currentTimeMillis();
        // Settings are captured once, so the async task and the callback use the same limit even
        // if a reload lands in between; without settings the limit falls back to 2.
        AuthSettings currentSettings = settings;
        boolean ipLimitEnabled = currentSettings != null && currentSettings.ipLimitEnabled();
        int ipLimitMax = currentSettings != null ? currentSettings.ipLimitMaxPlayers() : 2;

        // Checks run in the order UUID, username, IP count, and the first hit decides the result,
        // so an account already found by UUID never reaches the later checks.
        runDbAsync(() -> {
            Optional<AuthAccount> existing = database.findByUuid(uuid);
            if (existing.isPresent()) {
                return RegisterResult.ALREADY_REGISTERED;
            }
            Optional<AuthAccount> existingUsername = database.findByUsername(username);
            if (existingUsername.isPresent()) {
                return RegisterResult.USERNAME_TAKEN;
            }
            if (ipLimitEnabled && isUsableIp(ipAddress) && database.countRegistrationsByIp(ipAddress) >= ipLimitMax) {
                return RegisterResult.IP_LIMIT;
            }
            String hash = passwordHasher.hash(password);
            // A false return from createAccount becomes FAILED rather than an exception.
            boolean created = database.createAccount(uuid, username, hash, now, ipAddress);
            return created ? RegisterResult.SUCCESS : RegisterResult.FAILED;
        }).whenComplete((result, throwable) -> runOnMain(() -> {
            // If the player has left, the result is dropped; an account that was created stays
            // created.
            if (!player.isOnline()) {
                return;
            }
            // A database error is reported to the player but does not count as a failed attempt.
            if (throwable != null) {
                plugin.getLogger().warning("Register failed for " + player.getName() + ": " + throwable.getMessage());
                sendAuthMessage(player, "Registration failed due to a database error.");
                return;
            }
            // Switches the prompt to login mode before counting the attempt, since a kick on this
            // attempt ends the callback.
            if (result == RegisterResult.ALREADY_REGISTERED) {
                markRegistered(player, true);
                sendAuthMessage(player, "You are already registered. Use /login <password>.");
                registerFailedAttempt(player, "Too many invalid register attempts.");
                return;
            }
            if (result == RegisterResult.USERNAME_TAKEN) {
                sendAuthMessage(player, "That username is already registered by another account.");
                registerFailedAttempt(player, "Too many invalid register attempts.");
                return;
            }
            if (result == RegisterResult.IP_LIMIT) {
                sendAuthMessage(player, "Too many accounts have registered from your IP. Limit: " + ipLimitMax + ".");
                registerFailedAttempt(player, "Too many invalid register attempts.");
                return;
            }
            if (result == RegisterResult.SUCCESS) {
                completeAuthentication(player);
                showTitle(player, Messages.get("auth.titles.registered.title"), Messages.get("auth.titles.registered.subtitle"));
                sendAuthMessage(player, "Registration complete.");
                return;
            }
            // FAILED, or any result not matched above, lands here and counts as an attempt.
            sendAuthMessage(player, "Registration failed. Please try again.");
            registerFailedAttempt(player, "Too many failed register attempts.");
        }));
    }

    /**
     * Looks up by UUID first: a found account is checked against its stored hash and its login
     * record is updated. Without a UUID match, a username owned by another UUID is reported
     * separately from a name that is not registered at all.
     */
    public void executeLogin(Player player, String password) {
        if (!isEnabled()) {
            sendAuthMessage(player, "Authentication is disabled on this server.");
            return;
        }
        if (authenticatedPlayers.contains(player.getUniqueId())) {
            sendAuthMessage(player, "You are already logged in.");
            return;
        }

        UUID uuid = player.getUniqueId();
        String username = player.getName();
        String ipAddress = ipAddress(player);
        long now = System.currentTimeMillis();

        runDbAsync(() -> {
            Optional<AuthAccount> existing = database.findByUuid(uuid);
            if (existing.isPresent()) {
                AuthAccount account = existing.get();
                if (!passwordHasher.verify(password, account.passwordHash())) {
                    return LoginResult.INVALID_PASSWORD;
                }
                // On success the stored name, login time and IP are refreshed; a false return
                // becomes FAILED.
                boolean updated = database.updateLogin(uuid, username, now, ipAddress);
                return updated ? LoginResult.SUCCESS : LoginResult.FAILED;
            }
            Optional<AuthAccount> existingUsername = database.findByUsername(username);
            if (existingUsername.isPresent()) {
                return LoginResult.USERNAME_OTHER_UUID;
            }
            return LoginResult.NOT_REGISTERED;
        }).whenComplete((result, throwable) -> runOnMain(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (throwable != null) {
                plugin.getLogger().warning("Login failed for " + player.getName() + ": " + throwable.getMessage());
                sendAuthMessage(player, "Login failed due to a database error.");
                return;
            }

            // Only INVALID_PASSWORD and FAILED count toward the three-attempt kick; NOT_REGISTERED
            // and USERNAME_OTHER_UUID only correct the prompt mode.
            switch (result) {
                case SUCCESS -> {
                    completeAuthentication(player);
                    showTitle(player, Messages.get("auth.titles.login-success.title"), Messages.get("auth.titles.login-success.subtitle"));
                    sendAuthMessage(player, "Login successful.");
                }
                case NOT_REGISTERED -> {
                    markRegistered(player, false);
                    sendAuthMessage(player, "You are not registered. Use /register <password> <password>.");
                }
                case USERNAME_OTHER_UUID -> {
                    markRegistered(player, true);
                    sendAuthMessage(player, "This username is already registered to a different account.");
                    sendAuthMessage(player, "If this is your account, please contact an administrator.");
                }
                case INVALID_PASSWORD -> {
                    markRegistered(player, true);
                    sendAuthMessage(player, "Invalid password.");
                    registerFailedAttempt(player, "Too many invalid login attempts.");
                }
                case FAILED -> {
                    sendAuthMessage(player, "Login failed. Please try again.");
                    registerFailedAttempt(player, "Too many failed login attempts.");
                }
            }
        }));
    }

    /**
     * Requires an authenticated player. The old password is verified against the stored hash on
     * the executor before the new one is hashed and saved. Failures here never count as attempts,
     * and the current session is left in place.
     */
    public void executeChangePassword(Player player, String oldPassword, String newPassword) {
        if (!isEnabled()) {
            sendAuthMessage(player, "Authentication is disabled on this server.");
            return;
        }
        if (!authenticatedPlayers.contains(player.getUniqueId())) {
            sendAuthMessage(player, "You must login first.");
            return;
        }
        if (newPassword.length() > 72) {
            sendAuthMessage(player, "New password is too long. Max length is 72 characters.");
            return;
        }

        UUID uuid = player.getUniqueId();
        runDbAsync(() -> {
            Optional<AuthAccount> existing = database.findByUuid(uuid);
            if (existing.isEmpty()) {
                return ChangePasswordResult.NOT_REGISTERED;
            }
            AuthAccount account = existing.get();
            if (!passwordHasher.verify(oldPassword, account.passwordHash())) {
                return ChangePasswordResult.INVALID_OLD_PASSWORD;
            }
            String newHash = passwordHasher.hash(newPassword);
            boolean updated = database.updatePassword(uuid, newHash);
            return updated ? ChangePasswordResult.SUCCESS : ChangePasswordResult.FAILED;
        }).whenComplete((result, throwable) -> runOnMain(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (throwable != null) {
                plugin.getLogger().warning("Change password failed for " + player.getName() + ": " + throwable.getMessage());
                sendAuthMessage(player, "Failed to change password due to a database error.");
                return;
            }
            switch (result) {
                case SUCCESS -> sendAuthMessage(player, "Password updated successfully.");
                case NOT_REGISTERED -> sendAuthMessage(player, "You are not registered.");
                case INVALID_OLD_PASSWORD -> sendAuthMessage(player, "Old password is incorrect.");
                case FAILED -> sendAuthMessage(player, "Failed to update password.");
            }
        }));
    }

    /**
     * Removing the player from authenticatedPlayers also serves as the logged-in check. The
     * session is invalidated so a rejoin cannot restore it, and a login-mode prompt opens with a
     * fresh deadline.
     */
    public void executeLogout(Player player) {
        if (!isEnabled()) {
            sendAuthMessage(player, "Authentication is disabled on this server.");
            return;
        }
        UUID uuid = player.getUniqueId();
        if (!authenticatedPlayers.remove(uuid)) {
            sendAuthMessage(player, "You are not logged in.");
            return;
        }
        sessionManager.invalidate(uuid);

        long now = System.currentTimeMillis();
        long deadline = now + (settings.loginTimeoutSeconds() * 1000L);
        setAuthenticationCollision(player, false);
        createOrUpdatePrompt(player, true, true, deadline, now + settings.chatReminderInterval().toMillis());
        hideLobbyItems(player);
        showPersistentAuthTitle(player, Messages.get("auth.titles.logged-out.title"), Messages.get("auth.titles.logged-out.subtitle"));
        sendAuthMessage(player, "You have been logged out.");
    }

    /**
     * Finds the account by name off-thread, then on the main thread invalidates its session and,
     * if the owner is online, sends them back to the login prompt; the stored account and password
     * stay unchanged.
     */
    public void executeAdminReset(CommandSender sender, String username) {
        if (!isEnabled()) {
            sendAuthMessage(sender, "Authentication is disabled on this server.");
            return;
        }
        runDbAsync(() -> database.findByUsername(username)).whenComplete((account, throwable) -> runOnMain(() -> {
            if (throwable != null) {
                plugin.getLogger().warning("/auth reset failed: " + throwable.getMessage());
                sendAuthMessage(sender, "Auth reset failed due to a database error.");
                return;
            }
            if (account == null || account.isEmpty()) {
                sendAuthMessage(sender, "No auth account found for " + username + ".");
                return;
            }
            AuthAccount target = account.get();
            sessionManager.invalidate(target.uuid());
            Player online = Bukkit.getPlayer(target.uuid());
            if (online != null && online.isOnline()) {
                forceReauthentication(online, true);
            }
            sendAuthMessage(sender, "Authentication reset for " + target.username() + ".");
        }));
    }

    /**
     * Deletes the account using the UUID found for the name. The result record carries that
     * account, so the callback can clear state for its UUID and put an online owner into register
     * mode.
     */
    public void executeAdminUnregister(CommandSender sender, String username) {
        if (!isEnabled()) {
            sendAuthMessage(sender, "Authentication is disabled on this server.");
            return;
        }
        runDbAsync(() -> {
            Optional<AuthAccount> account = database.findByUsername(username);
            if (account.isEmpty()) {
                return new UnregisterResult(UnregisterStatus.NOT_FOUND, null);
            }
            AuthAccount target = account.get();
            boolean deleted = database.deleteAccount(target.uuid());
            return deleted ? new UnregisterResult(UnregisterStatus.SUCCESS, target) : new UnregisterResult(UnregisterStatus.FAILED, target);
        }).whenComplete((result, throwable) -> runOnMain(() -> {
            if (throwable != null) {
                plugin.getLogger().warning("/auth unregister failed: " + throwable.getMessage());
                sendAuthMessage(sender, "Unregister failed due to a database error.");
                return;
            }
            // A null result is treated as not found.
            if (result == null || result.status() == UnregisterStatus.NOT_FOUND) {
                sendAuthMessage(sender, "No auth account found for " + username + ".");
                return;
            }
            if (result.status() == UnregisterStatus.FAILED || result.account() == null) {
                sendAuthMessage(sender, "Failed to unregister account for " + username + ".");
                return;
            }

            AuthAccount account = result.account();
            sessionManager.invalidate(account.uuid());
            authenticatedPlayers.remove(account.uuid());
            loadingPlayers.remove(account.uuid());
            removePrompt(account.uuid());
            Player online = Bukkit.getPlayer(account.uuid());
            if (online != null && online.isOnline()) {
                forceReauthentication(online, false);
            }
            sendAuthMessage(sender, "Unregistered account for " + account.username() + ".");
        }));
    }

    /**
     * Sets a new hash without needing the old password. On success, a second lookup by name
     * fetches the UUID so its session can be invalidated and an online owner re-prompted.
     */
    public void executeAdminChangePassword(CommandSender sender, String username, String newPassword) {
        if (!isEnabled()) {
            sendAuthMessage(sender, "Authentication is disabled on this server.");
            return;
        }
        if (newPassword.length() > 72) {
            sendAuthMessage(sender, "New password is too long. Max length is 72 characters.");
            return;
        }

        runDbAsync(() -> {
            Optional<AuthAccount> existing = database.findByUsername(username);
            if (existing.isEmpty()) {
                return ChangePasswordResult.NOT_REGISTERED;
            }
            AuthAccount account = existing.get();
            String newHash = passwordHasher.hash(newPassword);
            boolean updated = database.updatePassword(account.uuid(), newHash);
            return updated ? ChangePasswordResult.SUCCESS : ChangePasswordResult.FAILED;
        }).whenComplete((result, throwable) -> runOnMain(() -> {
            if (throwable != null) {
                plugin.getLogger().warning("/auth changepassword failed: " + throwable.getMessage());
                sendAuthMessage(sender, "Failed to change password due to a database error.");
                return;
            }
            switch (result) {
                case SUCCESS -> {
                    sendAuthMessage(sender, "Password updated successfully for " + username + ".");
                    // Invalidate the target's session and force re-authentication if online
                    runDbAsync(() -> database.findByUsername(username)).whenComplete((accOpt, err) -> runOnMain(() -> {
                        // The second callback acts only when an account comes back; its err
                        // argument is not read.
                        if (accOpt != null && accOpt.isPresent()) {
                            UUID targetUuid = accOpt.get().uuid();
                            sessionManager.invalidate(targetUuid);
                            Player online = Bukkit.getPlayer(targetUuid);
                            if (online != null && online.isOnline()) {
                                forceReauthentication(online, true);
                            }
                        }
                    }));
                }
                case NOT_REGISTERED -> sendAuthMessage(sender, "No auth account found for " + username + ".");
                case FAILED -> sendAuthMessage(sender, "Failed to update password for " + username + ".");
            }
        }));
    }

    /**
     * Reloads config and pushes the new values into the hasher, session and IP services first.
     * Disabling tears the runtime down immediately. Enabling restarts the timer if needed and
     * reinitializes storage on the executor, and if auth was off before, online players get
     * prompts once that finishes.
     */
    public void executeReload(CommandSender sender) {
        plugin.reloadConfig();
        sendAuthMessage(sender, "Reloading auth configuration...");

        // Captured before settings is replaced, so the callback knows whether auth has just been
        // switched on.
        boolean wasEnabled = isEnabled();
        AuthSettings updated = AuthSettings.fromConfig(plugin.getConfig());
        settings = updated;
        passwordHasher.setCost(updated.bcryptCost());
        sessionManager.configure(updated.sessionEnabled(), updated.sessionDuration());
        ipLimitService.configure(updated.ipLimitEnabled(), updated.ipLimitMaxPlayers(), updated.ipLimitWindow());

        if (!updated.enabled()) {
            disableAuthRuntime();
            sendAuthMessage(sender, "Auth module disabled by configuration.");
            return;
        }

        // The timer starts before storage initialization finishes on the executor.
        if (promptTask == null) {
            startPromptTask();
        }

        runDbAsync(() -> {
            database.initialize(updated);
            return true;
        }).whenComplete((success, throwable) -> runOnMain(() -> {
            if (throwable != null) {
                plugin.getLogger().warning("Auth reload failed: " + throwable.getMessage());
                sendAuthMessage(sender, "Auth reload failed. Check console for details.");
                return;
            }
            if (!wasEnabled) {
                long now = System.currentTimeMillis();
                long deadline = now + (settings.loginTimeoutSeconds() * 1000L);
                long nextReminder = now + settings.chatReminderInterval().toMillis();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    // Players who joined while auth was off were added to authenticatedPlayers by
                    // handleJoin, so they keep access and get no prompt.
                    if (authenticatedPlayers.contains(online.getUniqueId())) {
                        continue;
                    }
                    createOrUpdatePrompt(online, false, false, deadline, nextReminder);
                    hideLobbyItems(online);
                }
            }
            sendAuthMessage(sender, "Auth configuration reloaded. Active storage: " + database.activeStorage().name().toLowerCase(Locale.ROOT));
        }));
    }

    /**
     * Revokes access immediately: membership, the loading flag and the session are dropped. A
     * prompt then starts in login or register mode, chosen by the flag, with a new deadline. An
     * existing prompt keeps its movement anchor and title timer.
     */
    public void forceReauthentication(Player player, boolean registered) {
        UUID uuid = player.getUniqueId();
        authenticatedPlayers.remove(uuid);
        loadingPlayers.remove(uuid);
        sessionManager.invalidate(uuid);
        setAuthenticationCollision(player, false);

        long now = System.currentTimeMillis();
        long deadline = now + (settings.loginTimeoutSeconds() * 1000L);
        createOrUpdatePrompt(player, true, registered, deadline, now + settings.chatReminderInterval().toMillis());
        hideLobbyItems(player);
        if (registered) {
            showPersistentAuthTitle(player, Messages.get("auth.titles.returning.title"), Messages.get("auth.titles.returning.subtitle"));
        } else {
            showPersistentAuthTitle(player, Messages.get("auth.titles.new.title"), Messages.get("auth.titles.new.subtitle"));
        }
    }

    /**
     * Players who are no longer online are skipped.
     */
    public void sendMustLoginMessage(Player player) {
        if (player.isOnline()) {
            sendAuthMessage(player, "You must login first.");
        }
    }

    /**
     * Shared success path for login, registration and session restore. It grants access, clears
     * attempts, restores collision and removes the prompt, then stores a fresh session for the
     * current IP and plays three sounds at the player's location.
     */
    private void completeAuthentication(Player player) {
        UUID uuid = player.getUniqueId();
        authenticatedPlayers.add(uuid);
        loadingPlayers.remove(uuid);
        failedAuthAttempts.remove(uuid);
        setAuthenticationCollision(player, true);
        removePrompt(uuid);
        sessionManager.storeSession(uuid, ipAddress(player));
        sendWelcomeMessage(player);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.1f);
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.9f, 1.0f);
    }

    private void hideLobbyItems(Player player) {
    }

    private void giveLobbyItems(Player player) {
    }

    /**
     * Corrects the prompt mode after a database answer. With no prompt present, a new one is
     * created with a full fresh deadline. With one present, only the mode, boss bar and title
     * change, and the existing deadline is kept.
     */
    private void markRegistered(Player player, boolean registered) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        PromptState state = promptStates.get(uuid);
        if (state == null) {
            long deadline = now + (settings.loginTimeoutSeconds() * 1000L);
            createOrUpdatePrompt(player, true, registered, deadline, now + settings.chatReminderInterval().toMillis());
            return;
        }
        state.registrationKnown = true;
        state.registered = registered;
        refreshBossBar(player, state, nowSecondsRemaining(state.deadlineMillis));
        if (registered) {
            showPersistentAuthTitle(player, Messages.get("auth.titles.returning.title"), Messages.get("auth.titles.returning.subtitle"));
        } else {
            showPersistentAuthTitle(player, Messages.get("auth.titles.new.title"), Messages.get("auth.titles.new.subtitle"));
        }
    }

    /**
     * Overwrites the mode, deadline and next chat reminder on each call. The title timer and
     * movement anchor are set only when the prompt has none yet, so repeated calls do not move the
     * anchor. The boss bar is created once per UUID.
     */
    private void createOrUpdatePrompt(Player player,
                                      boolean registrationKnown,
                                      boolean registered,
                                      long deadlineMillis,
                                      long nextChatReminderMillis) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        setAuthenticationCollision(player, false);
        PromptState state = promptStates.computeIfAbsent(uuid, ignored -> new PromptState());
        state.registrationKnown = registrationKnown;
        state.registered = registered;
        state.deadlineMillis = deadlineMillis;
        state.nextChatReminderMillis = nextChatReminderMillis;
        // A new PromptState holds 0 here, so the first tick shows a title at once.
        if (state.nextTitleReminderMillis <= 0L) {
            state.nextTitleReminderMillis = now;
        }
        if (state.movementLockLocation == null) {
            state.movementLockLocation = player.getLocation().clone();
        }

        BossBar bossBar = bossBars.computeIfAbsent(uuid, ignored -> {
            BossBar created = Bukkit.createBossBar("", BarColor.GREEN, BarStyle.SOLID);
            created.addPlayer(player);
            created.setVisible(true);
            return created;
        });
        // Re-adds the player if the existing bar no longer lists them as a viewer.
        if (!bossBar.getPlayers().contains(player)) {
            bossBar.addPlayer(player);
        }
        refreshBossBar(player, state, nowSecondsRemaining(deadlineMillis));
    }

    /**
     * When the UUID has no bar, only the state entry is removed.
     */
    private void removePrompt(UUID uuid) {
        promptStates.remove(uuid);
        BossBar bossBar = bossBars.remove(uuid);
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar.setVisible(false);
        }
    }

    /**
     * Cancels any earlier timer before starting one, so this method never leaves two running. The
     * delay and period are 20 ticks, about one second at the normal tick rate.
     */
    private void startPromptTask() {
        if (promptTask != null) {
            promptTask.cancel();
        }
        promptTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tickPrompts, 20L, 20L);
    }

    /**
     * Runs once a second on the main thread. It removes prompts for players who authenticated or
     * went offline, kicks players past their deadline, and otherwise updates the bar, action bar,
     * title and chat reminder. Removing entries during iteration is allowed because
     * ConcurrentHashMap iterators are weakly consistent.
     */
    private void tickPrompts() {
        if (!isEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PromptState> entry : promptStates.entrySet()) {
            UUID uuid = entry.getKey();
            PromptState state = entry.getValue();
            if (authenticatedPlayers.contains(uuid)) {
                removePrompt(uuid);
                continue;
            }

            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                removePrompt(uuid);
                continue;
            }

            long remainingMillis = state.deadlineMillis - now;
            if (remainingMillis <= 0L) {
                removePrompt(uuid);
                loadingPlayers.remove(uuid);
                player.kickPlayer(MessageUtil.legacyText(authPrefix().append(MessageUtil.parse(Messages.get("auth.kick.login-timeout")))));
                continue;
            }

            // Rounds up, so 1500 ms left shows 2 and 1 ms left shows 1.
            int secondsRemaining = (int) Math.ceil(remainingMillis / 1000.0);
            refreshBossBar(player, state, secondsRemaining);
            sendActionBarReminder(player, state);
            sendAuthTitleReminder(player, state, now);

            // Chat reminders repeat at the configured interval, counted from when the last one was
            // sent.
            if (state.nextChatReminderMillis <= now) {
                sendAuthChatReminder(player, state.registered);
                state.nextChatReminderMillis = now + settings.chatReminderInterval().toMillis();
            }
        }
    }

    /**
     * Registered players get a fixed-format line showing the attempt cap; others get the
     * configured create-account message.
     */
    private void sendAuthChatReminder(Player player, boolean registered) {
        Component message;
        if (registered) {
            message = MessageUtil.parse("<gray>Welcome back. Use </gray><yellow>/login <password></yellow> <dark_gray>|</dark_gray> <gray>Attempts:</gray> <green>" + LOGIN_ATTEMPTS + "</green>");
        } else {
            message = MessageUtil.parse(Messages.get("auth.commands.create-account"));
        }
        sendAuthMessage(player, message);
    }

    /**
     * Sent on every tick so the action bar stays visible; the unknown text covers the time before
     * the join lookup answers.
     */
    private void sendActionBarReminder(Player player, PromptState state) {
        if (!state.registrationKnown) {
            MessageUtil.actionBar(player, Messages.get("auth.commands.unknown"));
            return;
        }
        if (state.registered) {
            MessageUtil.actionBar(player, Messages.get("auth.commands.login"));
            return;
        }
        MessageUtil.actionBar(player, Messages.get("auth.commands.register"));
    }

    /**
     * Shows at most one reminder title per 10 seconds; each title is set to stay an hour, so
     * reminders replace it rather than letting it fade.
     */
    private void sendAuthTitleReminder(Player player, PromptState state, long now) {
        if (state.nextTitleReminderMillis > now) {
            return;
        }
        Component title;
        Component subtitle;
        if (!state.registrationKnown) {
            title = Component.text("LOGIN / REGISTER", NamedTextColor.GOLD, TextDecoration.BOLD);
            subtitle = Component.text("Authenticate to continue", NamedTextColor.YELLOW);
        } else if (state.registered) {
            title = Component.text("LOGIN", NamedTextColor.GOLD, TextDecoration.BOLD);
            subtitle = Component.text("Use /login <password>", NamedTextColor.YELLOW);
        } else {
            title = Component.text("REGISTER", NamedTextColor.GOLD, TextDecoration.BOLD);
            subtitle = Component.text("Use /register <password> <password>", NamedTextColor.YELLOW);
        }
        showPersistentAuthTitle(player, title, subtitle);
        state.nextTitleReminderMillis = now + 10_000L;
    }

    /**
     * Color bands are green above 30 s, yellow from 10 to 30 s, and red below 10 s. Progress is
     * remaining over timeout, clamped to 0..1, so a 60 s timeout with 45 s left gives 0.75 and
     * green. Does nothing when the player has no bar.
     */
    private void refreshBossBar(Player player, PromptState state, int remainingSeconds) {
        BossBar bossBar = bossBars.get(player.getUniqueId());
        if (bossBar == null) {
            return;
        }

        BarColor color;
        if (remainingSeconds > 30) {
            color = BarColor.GREEN;
        } else if (remainingSeconds >= 10) {
            color = BarColor.YELLOW;
        } else {
            color = BarColor.RED;
        }
        bossBar.setColor(color);
        bossBar.setTitle(MessageUtil.legacyText(applySeconds(Messages.get("auth.bossbar"), remainingSeconds)));

        // Floored at 1 so a zero or negative timeout cannot divide by zero.
        int timeout = Math.max(1, settings.loginTimeoutSeconds());
        double progress = Math.max(0.0, Math.min(1.0, remainingSeconds / (double) timeout));
        bossBar.setProgress(progress);
    }

    /**
     * Like shutdown, but keeps the executor running and leaves sessions and teleport passes in
     * place; every online player gets collision back.
     */
    private void disableAuthRuntime() {
        if (promptTask != null) {
            promptTask.cancel();
            promptTask = null;
        }
        for (BossBar bossBar : bossBars.values()) {
            bossBar.removeAll();
        }
        bossBars.clear();
        promptStates.clear();
        loadingPlayers.clear();
        failedAuthAttempts.clear();
        authenticatedPlayers.clear();
        for (Player online : Bukkit.getOnlinePlayers()) {
            setAuthenticationCollision(online, true);
        }
        database.close();
    }

    /**
     * Writes only when the value actually changes.
     */
    private static void setAuthenticationCollision(Player player, boolean enabled) {
        if (player.isCollidable() == enabled) {
            return;
        }
        player.setCollidable(enabled);
    }

    /**
     * Floors the remaining time at 1 ms, so a passed deadline still reads as 1 s; 2500 ms left
     * gives 3.
     */
    private int nowSecondsRemaining(long deadlineMillis) {
        long now = System.currentTimeMillis();
        long remaining = Math.max(1L, deadlineMillis - now);
        return (int) Math.ceil(remaining / 1000.0);
    }

    /**
     * Returns the configured message set, or a built-in default set when settings or their
     * messages are absent.
     */
    private AuthSettings.AuthMessages messages() {
        AuthSettings current = settings;
        if (current == null || current.messages() == null) {
            return new AuthSettings.AuthMessages(
                    "<gradient:#00fbff:#00c6ff><bold>SECURE LOGIN</bold></gradient> <dark_gray>|</dark_gray> <gray>{seconds}s remaining</gray>",
                    "<gray>Authenticate with </gray><yellow>/login</yellow> <gray>or</gray> <yellow>/register</yellow>",
                    "<gray>Use </gray><yellow>/login <password></yellow> <dark_gray>|</dark_gray> <aqua>Session locked</aqua>",
                    "<gray>Use </gray><yellow>/register <password> <password></yellow> <dark_gray>|</dark_gray> <aqua>New account</aqua>",
                    "<gradient:#00fbff:#00c6ff><bold>WELCOME BACK</bold></gradient>", "<gray>Use </gray><yellow>/login <password></yellow> <gray>to enter the lobby</gray>",
                    "<gradient:#ffbd2e:#ff7a18><bold>CREATE ACCOUNT</bold></gradient>", "<gray>Use </gray><yellow>/register <password> <password></yellow>",
                    "<gradient:#35ff9f:#00d47e><bold>SESSION RESTORED</bold></gradient>", "<gray>You are already authenticated.</gray>",
                    "<gradient:#35ff9f:#00d47e><bold>REGISTERED</bold></gradient>", "<gray>Your account is ready.</gray>",
                    "<gradient:#35ff9f:#00d47e><bold>ACCESS GRANTED</bold></gradient>", "<gray>Welcome to Skyhaven.</gray>",
                    "<red><bold>LOGGED OUT</bold></red>", "<gray>Use </gray><yellow>/login <password></yellow>",
                    List.of(
                            "<gradient:#35c9ff:#00a5ff><bold>SERVER INFORMATION!</bold></gradient>",
                            "<gray>We'd like to welcome you to <aqua><bold>Skyhaven</bold></aqua></gray>",
                            "<gray>Thank you for choosing <aqua><bold>us</bold></aqua> as your favorite server!</gray>",
                            "<gray>Some useful links you can have a look at:</gray>",
                            "<gray>-> <click:open_url:https://discord.gg/EXAMPLE><aqua><underlined>DISCORD</underlined></aqua></click></gray>",
                            "<gray>-> <click:open_url:https://store.skyhaven.example/><green><underlined>STORE</underlined></green></click></gray>")
            );
        }
        return current.messages();
    }

    /**
     * Sends each line of the welcome list with {player} replaced by the player's name.
     */
    private void sendWelcomeMessage(Player player) {
        for (String line : Messages.getList("auth.welcome")) {
            MessageUtil.send(player, applyPlayerPlaceholders(line, player));
        }
    }

    /**
     * Players get the prefixed, parsed message; any other sender gets the raw text with a plain
     * AUTH prefix and no markup parsing.
     */
    public void sendAuthMessage(CommandSender sender, String message) {
        if (sender instanceof Player player) {
            sendAuthMessage(player, message);
            return;
        }
        sender.sendMessage("AUTH | " + message);
    }

    /**
     * A null message becomes an empty component after the prefix.
     */
    public void sendAuthMessage(Player player, String message) {
        sendAuthMessage(player, MessageUtil.parse(message == null ? "" : message));
    }

    private void sendAuthMessage(Player player, Component message) {
        MessageUtil.send(player, authPrefix().append(message));
    }

    /**
     * Parsed anew on each call from the current prefix text.
     */
    private Component authPrefix() {
        return MessageUtil.parse(Messages.get("prefix"));
    }

    /**
     * A null or blank template falls back to a built-in line, and every {seconds} is replaced; 42
     * gives "Login required - 42 seconds remaining".
     */
    private static String applySeconds(String template, int seconds) {
        String normalized = template == null || template.isBlank()
                ? "Login required - {seconds} seconds remaining"
                : template;
        return normalized.replace("{seconds}", String.valueOf(seconds));
    }

    private static String applyPlayerPlaceholders(String template, Player player) {
        String normalized = template == null ? "" : template;
        return normalized.replace("{player}", player.getName());
    }

    /**
     * merge adds 1 atomically, starting from 1. With a cap of 3, the first failure shows 1/3 with
     * 2 remaining and the second shows 2/3 with 1. The third kicks the player and clears the
     * count, so a rejoin starts at zero.
     */
    private void registerFailedAttempt(Player player, String kickReason) {
        UUID uuid = player.getUniqueId();
        int attempts = failedAuthAttempts.merge(uuid, 1, Integer::sum);
        int remaining = Math.max(0, LOGIN_ATTEMPTS - attempts);
        if (attempts >= LOGIN_ATTEMPTS) {
            failedAuthAttempts.remove(uuid);
            player.kickPlayer(MessageUtil.legacyText(authPrefix().append(MessageUtil.parse(Messages.get("auth.kick.session-invalid").replace("{reason}", kickReason)))));
            return;
        }
        sendAuthMessage(player, "<red>Invalid attempt</red> <white>" + attempts + "</white><gray>/</gray><white>" + LOGIN_ATTEMPTS + "</white> <dark_gray>|</dark_gray> <gray>Remaining:</gray> <white>" + remaining + "</white>");
    }

    /**
     * Short title with a 200 ms fade-in, a 2 s stay and a 250 ms fade-out; it replaces the
     * hour-long prompt title.
     */
    private void showTitle(Player player, String title, String subtitle) {
        PellaRixPlugin.getInstance().adventure().player(player).showTitle(Title.title(
                MessageUtil.parse(title),
                MessageUtil.parse(subtitle),
                Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ofMillis(250))
        ));
    }

    /**
     * Parses the markup strings before delegating to the component overload.
     */
    private void showPersistentAuthTitle(Player player, String title, String subtitle) {
        showPersistentAuthTitle(player, MessageUtil.parse(title), MessageUtil.parse(subtitle));
    }

    /**
     * Stays for an hour with no fade-out, so the prompt remains until another title replaces it.
     */
    private void showPersistentAuthTitle(Player player, Component title, Component subtitle) {
        PellaRixPlugin.getInstance().adventure().player(player).showTitle(Title.title(
                title,
                subtitle,
                Title.Times.times(Duration.ofMillis(100), Duration.ofHours(1), Duration.ZERO)
        ));
    }

    private String ipAddress(Player player) {
        InetSocketAddress socketAddress = player.getAddress();
        if (socketAddress != null && socketAddress.getAddress() != null) {
            return socketAddress.getAddress().getHostAddress();
        }
        return "0.0.0.0";
    }

    private static boolean isUsableIp(String ipAddress) {
        return ipAddress != null && !ipAddress.isBlank() && !"0.0.0.0".equals(ipAddress);
    }

    /**
     * Returns only the lowercased command label. A trailing colon is kept, so "foo:" stays "foo:",
     * because the namespace is stripped only when something follows it; null or blank input gives
     * "".
     */
    private static String normalizeCommand(String rawMessage) {
        String input = rawMessage == null ? "" : rawMessage.trim();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }
        int spaceIndex = input.indexOf(' ');
        if (spaceIndex >= 0) {
            input = input.substring(0, spaceIndex);
        }
        int namespaceIndex = input.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex < input.length() - 1) {
            input = input.substring(namespaceIndex + 1);
        }
        return input.toLowerCase(Locale.ROOT);
    }

    /**
     * Drops the task once the plugin is disabled, since Bukkit rejects tasks from a disabled
     * plugin. Runs inline when already on the main thread, and otherwise schedules it for the next
     * tick.
     */
    private void runOnMain(Runnable runnable) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * Wraps any exception in CompletionException so whenComplete callbacks receive it as the
     * throwable; the work runs on dbExecutor rather than the common pool.
     */
    private <T> CompletableFuture<T> runDbAsync(SqlSupplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        }, dbExecutor);
    }

    /**
     * Outcome of the async register task, turned into messages and attempt counting in its
     * callback.
     */
    private enum RegisterResult {
        SUCCESS,
        ALREADY_REGISTERED,
        USERNAME_TAKEN,
        IP_LIMIT,
        FAILED
    }

    /**
     * Outcome of the async login task, handled by the switch in executeLogin.
     */
    private enum LoginResult {
        SUCCESS,
        NOT_REGISTERED,
        USERNAME_OTHER_UUID,
        INVALID_PASSWORD,
        FAILED
    }

    /**
     * Shared by the player and admin change-password paths; the admin task never produces
     * INVALID_OLD_PASSWORD.
     */
    private enum ChangePasswordResult {
        SUCCESS,
        NOT_REGISTERED,
        INVALID_OLD_PASSWORD,
        FAILED
    }

    /**
     * Status of the async unregister task.
     */
    private enum UnregisterStatus {
        SUCCESS,
        NOT_FOUND,
        FAILED
    }

    /**
     * The account is null only when the status is NOT_FOUND.
     */
    private record UnregisterResult(UnregisterStatus status, AuthAccount account) {}

    /**
     * Like Supplier but allowed to throw, so database calls that declare SQLException fit in a
     * lambda.
     */
    private interface SqlSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Mutable per-player prompt data, read and written by the prompt and callback methods above.
     */
    private static final class PromptState {
        /**
         * False until the join lookup or a later database answer says whether an account exists.
         */
        private boolean registrationKnown;
        private boolean registered;
        /**
         * Absolute wall-clock time in ms after which tickPrompts kicks the player.
         */
        private long deadlineMillis;
        private long nextChatReminderMillis;
        /**
         * A value of 0 means not set; createOrUpdatePrompt then makes the first title due at once.
         */
        private long nextTitleReminderMillis;
        /**
         * Captured when the prompt is first created and handed out only as clones by
         * movementLockLocation.
         */
        private Location movementLockLocation;
    }
}
