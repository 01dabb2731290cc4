package com.pellarix.auth;

import com.pellarix.config.Messages;
import com.pellarix.util.MessageUtil;
import com.pellarix.util.PlayerSafety;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Hands joins and quits to AuthManager, applies the IP join limit at login, and keeps a player who
 * still has to log in on the lock spot and out of chat.
 */
public final class AuthListener implements Listener {

    private final AuthManager authManager;

    public AuthListener(AuthManager authManager) {
        this.authManager = authManager;
    }

    /**
     * Runs after the ban check at the same priority, so a refused login is not counted against the
     * address.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        if (!authManager.allowJoinFromIp(event.getAddress(), event.getUniqueId())) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, MessageUtil.legacyText(Messages.get("auth.kick.ip-limit")));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (PlayerSafety.isLikelyNpcOrFake(event.getPlayer())) {
            return;
        }
        authManager.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (PlayerSafety.isLikelyNpcOrFake(event.getPlayer())) {
            return;
        }
        authManager.handleQuit(event.getPlayer());
    }

    /**
     * Turning the head alone is let through; a change of x, y or z is set back to the lock spot.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location lock = lockLocation(event.getPlayer());
        if (lock == null) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setTo(lock);
        }
    }

    /**
     * Another plug-in may let one teleport through with allowNextUnauthenticatedTeleport.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        if (lockLocation(player) != null && !authManager.consumeAllowedUnauthenticatedTeleport(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (lockLocation(event.getPlayer()) == null) {
            return;
        }
        event.setCancelled(true);
        authManager.sendMustLoginMessage(event.getPlayer());
    }

    /**
     * Null unless the player still has to log in and is held by a prompt.
     */
    private Location lockLocation(Player player) {
        if (!authManager.isAuthenticationRequired(player)) {
            return null;
        }
        return authManager.movementLockLocation(player.getUniqueId());
    }
}
