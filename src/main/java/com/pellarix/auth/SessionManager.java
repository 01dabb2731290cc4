/*
 * Remembers an expiry time and an IP address for each player UUID. storeSession records a session,
 * and hasValidSession checks it, dropping it when expired or when the address differs. invalidate
 * and clear remove sessions. configure changes the settings and discards every session when
 * disabled.
 */
package com.pellarix.auth;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionManager {

    private final Map<UUID, SessionRecord> sessions = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile long durationMillis;

    public SessionManager(boolean enabled, Duration duration) {
        configure(enabled, duration);
    }

    public void configure(boolean enabled, Duration duration) {
        this.enabled = enabled;
        // The duration is floored at one second.
        this.durationMillis = Math.max(1_000L, duration.toMillis());
        if (!enabled) {
            sessions.clear();
        }
    }

    public void storeSession(UUID uuid, String ipAddress) {
        if (!enabled) {
            return;
        }
        // For example, a 30-minute duration stored at time T expires at T plus 1,800,000 ms.
        long expiresAt = System.currentTimeMillis() + durationMillis;
        sessions.put(uuid, new SessionRecord(expiresAt, ipAddress));
    }

    public boolean hasValidSession(UUID uuid, String ipAddress) {
        if (!enabled) {
            return false;
        }

        SessionRecord session = sessions.get(uuid);
        if (session == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (session.expiresAtMillis() < now) {
            // The two-argument remove deletes only this exact record, so a newer session stored
            // concurrently for the same player is kept.
            sessions.remove(uuid, session);
            return false;
        }

        // A session is only valid from the address it was created on
        if (!session.ipAddress().equals(ipAddress)) {
            sessions.remove(uuid, session);
            return false;
        }

        return true;
    }

    public void invalidate(UUID uuid) {
        sessions.remove(uuid);
    }

    public void clear() {
        sessions.clear();
    }

    private record SessionRecord(long expiresAtMillis, String ipAddress) {
    }
}
