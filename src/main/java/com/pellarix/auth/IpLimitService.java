/*
 * Limits how many distinct players may join from one IP address within a sliding time window. Each
 * address maps to a deque of recent joins. allowJoin prunes expired entries and decides inside
 * ConcurrentHashMap.compute, so the check and update for one address happen atomically. configure
 * can be called again later and clears all history when disabled.
 */
package com.pellarix.auth;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class IpLimitService {

    private final Map<String, Deque<JoinRecord>> joinsByIp = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile int maxPlayers;
    private volatile long windowMillis;

    public IpLimitService(boolean enabled, int maxPlayers, Duration window) {
        configure(enabled, maxPlayers, window);
    }

    public void configure(boolean enabled, int maxPlayers, Duration window) {
        this.enabled = enabled;
        this.maxPlayers = Math.max(1, maxPlayers);
        this.windowMillis = Math.max(1_000L, window.toMillis());
        if (!enabled) {
            this.joinsByIp.clear();
        }
    }

    public boolean allowJoin(String ipAddress, UUID playerUuid) {
        if (!enabled || ipAddress == null || playerUuid == null) {
            return true;
        }

        long now = System.currentTimeMillis();
        long cutoff = now - windowMillis;
        int limit = maxPlayers;
        String playerKey = playerUuid.toString();
        // A one-element array lets the compute lambda report its decision, because locals captured
        // by a lambda must be effectively final.
        boolean[] allowed = {true};

        joinsByIp.compute(ipAddress, (ip, records) -> {
            Deque<JoinRecord> deque = records == null ? new ArrayDeque<>() : records;
            deque.removeIf(record -> record.joinedAtMillis() < cutoff);
            // A returning player's record is removed and re-added with the current time, so a
            // rejoin never counts twice. With limit 2 and two other players recorded, a new third
            // player is refused, while either recorded player is let back in.
            boolean known = deque.removeIf(record -> record.playerKey().equals(playerKey));
            if (!known && deque.size() >= limit) {
                allowed[0] = false;
            } else {
                deque.addLast(new JoinRecord(playerKey, now));
            }
            return deque.isEmpty() ? null : deque;
        });

        return allowed[0];
    }

    private record JoinRecord(String playerKey, long joinedAtMillis) {
    }
}
