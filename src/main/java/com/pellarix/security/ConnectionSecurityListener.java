/*
 * Rate-limits logins before the server admits a player, through two sliding windows of timestamps:
 * one shared across all connections over one second, and one per client address over a
 * configurable window. Each pre-login event first checks the global window and then the address
 * window, and a refusal kicks the player with a fixed message and logs a warning. The global deque
 * is guarded by its own lock object, while each address's deque is guarded by locking the deque
 * itself.
 */
package com.pellarix.security;

import com.pellarix.PellaRixPlugin;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Holds mutable shared state, so one instance should be registered per server.
 */
public final class ConnectionSecurityListener implements Listener {

    private final PellaRixPlugin plugin;
    private final int globalMaxPerSecond;
    private final int ipMaxPerWindow;
    private final long ipWindowMs;
    private final String kickMessage;

    /**
     * Separate lock so the global deque's check-then-add stays atomic across concurrent async
     * logins.
     */
    private final Object globalLock = new Object();
    private final Deque<Long> globalAttempts = new ArrayDeque<>();
    /**
     * Per-address deques are created on first sight and pruned once their newest timestamp is
     * older than the window.
     */
    private final Map<String, Deque<Long>> attemptsByIp = new ConcurrentHashMap<>();

    public ConnectionSecurityListener(PellaRixPlugin plugin,
            int globalMaxPerSecond,
            int ipMaxPerWindow,
            long ipWindowMs,
            String kickMessage) {
        this.plugin = plugin;
        // Limits are clamped so a zero or negative config value still admits at least one attempt,
        // with a window of at least one second.
        this.globalMaxPerSecond = Math.max(1, globalMaxPerSecond);
        this.ipMaxPerWindow = Math.max(1, ipMaxPerWindow);
        this.ipWindowMs = Math.max(1000L, ipWindowMs);
        this.kickMessage = kickMessage == null || kickMessage.isBlank()
                ? "Too many connection attempts. Please try again shortly."
                : kickMessage;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncPreLogin(AsyncPlayerPreLoginEvent event) {
        long now = System.currentTimeMillis();
        InetAddress address = event.getAddress();
        String ip = address == null ? "unknown" : address.getHostAddress();

        // Short-circuit order means a globally rejected attempt is never recorded per address,
        // while an attempt that passes the global check but fails the address check still uses up
        // a global slot.
        if (!allowGlobal(now) || !allowIp(ip, now)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickMessage);
            plugin.getLogger().warning("Connection security blocked pre-login for " + event.getName() + " (" + ip + ")");
        }
    }

    private boolean allowGlobal(long now) {
        // Rejected attempts are not recorded, e.g. with a limit of 5, five attempts within one
        // second are admitted and further ones are refused until the oldest is more than 1000 ms
        // old.
        long cutoff = now - 1000L;
        synchronized (globalLock) {
            while (!globalAttempts.isEmpty() && globalAttempts.peekFirst() < cutoff) {
                globalAttempts.pollFirst();
            }
            if (globalAttempts.size() >= globalMaxPerSecond) {
                return false;
            }
            globalAttempts.addLast(now);
            return true;
        }
    }

    private boolean allowIp(String ip, long now) {
        Deque<Long> queue = attemptsByIp.computeIfAbsent(ip, ignored -> new ArrayDeque<>());
        long cutoff = now - ipWindowMs;

        // Pruning, counting and appending happen under the deque's own lock so two logins from one
        // address cannot both take the last slot.
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peekFirst() < cutoff) {
                queue.pollFirst();
            }

            if (queue.size() >= ipMaxPerWindow) {
                return false;
            }

            queue.addLast(now);
        }

        // Attempts without an address share one bucket and skip the map cleanup below.
        if ("unknown".equals(ip)) {
            return true;
        }

        // Addresses whose last attempt left the window are dropped, so the map holds only recent ones.
        for (Map.Entry<String, Deque<Long>> entry : attemptsByIp.entrySet()) {
            Deque<Long> postQueue = entry.getValue();
            synchronized (postQueue) {
                // The current address's deque was just given a timestamp of now, so it is never
                // removed here; two-argument remove only deletes if the key still maps to this
                // same deque.
                if (!postQueue.isEmpty() && postQueue.peekLast() < cutoff) {
                    attemptsByIp.remove(entry.getKey(), postQueue);
                }
            }
        }

        return true;
    }
}
