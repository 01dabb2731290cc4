package com.pellarix.ban;

import java.time.Instant;

/**
 * One ban. expiresAt is null for a permanent ban.
 */
public record BanEntry(
    long banId,
    String playerName,
    String bannedIp,
    String reason,
    String bannedBy,
    Instant bannedAt,
    Instant expiresAt
) {

    public boolean isPermanent() {
        return expiresAt == null;
    }

    /**
     * An expiry that is now or in the past counts as expired; a permanent ban never expires.
     */
    public boolean isExpired(Instant now) {
        return expiresAt != null && !expiresAt.isAfter(now);
    }
}
