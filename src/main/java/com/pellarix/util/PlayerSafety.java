/*
 * Guesses whether a Player is an NPC or a fake player by checking, in order, a fixed set of
 * metadata keys, the player's scoreboard tags, and the runtime class name. The first match returns
 * true, so callers can treat a true result as a reason to skip the player.
 */
package com.pellarix.util;

import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;

public final class PlayerSafety {

    private static final Set<String> NPC_METADATA_KEYS = Set.of(
            "NPC",
            "npc",
            "fakeplayer",
            "FAKE_PLAYER",
            "citizens_npc");

    private PlayerSafety() {
    }

    public static boolean isLikelyNpcOrFake(Player player) {
        if (player == null) {
            // A null player counts as fake, so callers skip it rather than act on it.
            return true;
        }

        for (String key : NPC_METADATA_KEYS) {
            // Any exception from a metadata lookup is swallowed and the next key is tried.
            try {
                if (player.hasMetadata(key)) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        for (String tag : player.getScoreboardTags()) {
            String normalized = tag.toLowerCase(Locale.ROOT);
            // Case-insensitive substring match, so a tag such as "FakeTeam" or "npc_guard" also
            // counts.
            if (normalized.contains("npc") || normalized.contains("fake")) {
                return true;
            }
        }

        // Catches implementations whose class name contains "npc" or "fakeplayer" even when they
        // carry no metadata or tags.
        String className = player.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("npc") || className.contains("fakeplayer");
    }
}
