// Stand-in for the Bukkit API, which no registry here serves: only the members this project calls.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    ENTITY_FIREWORK_ROCKET_BLAST,
    ENTITY_FIREWORK_ROCKET_LAUNCH,
    ENTITY_PLAYER_LEVELUP
}
