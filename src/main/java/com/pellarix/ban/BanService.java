/*
 * Keeps the ban list in memory, keyed by player UUID, and mirrors it to bans.yml in the plugin
 * data folder. The constructor loads the file, and every change (creating a ban, unbanning,
 * removing an expired entry) rewrites the whole file through save. Lookups by UUID, IP or name
 * treat expired entries as absent, and getActiveBan also deletes them. All public methods are
 * synchronized on the service, so the async pre-login check and main-thread commands see a
 * consistent map and ban-id counter.
 */
package com.pellarix.ban;

import com.pellarix.PellaRixPlugin;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class BanService {

    private final PellaRixPlugin plugin;
    private final File storageFile;
    /**
     * One ban per UUID: creating a ban for a player who already has one replaces the old entry.
     */
    private final Map<UUID, BanEntry> bans = new ConcurrentHashMap<>();
    /**
     * Next id to hand out; it is saved as next-ban-id and goes up with each new ban and with each
     * entry that load reads.
     */
    private long nextBanId = 1L;

    public BanService(PellaRixPlugin plugin) {
        this.plugin = plugin;
        this.storageFile = new File(plugin.getDataFolder(), "bans.yml");
        load();
    }

    public synchronized BanEntry createTemporaryBan(
        OfflinePlayer target,
        String bannedIp,
        String reason,
        String bannedBy,
        Instant expiresAt
    ) {
        BanEntry ban = new BanEntry(
            this.nextBanId++,
            target.getName(),
            normalizeIp(bannedIp),
            reason,
            bannedBy,
            Instant.now(),
            expiresAt
        );
        this.bans.put(target.getUniqueId(), ban);
        save();
        return ban;
    }

    /**
     * Same as createTemporaryBan but with a null expiry, which save leaves out of the file and
     * load reads back as null.
     */
    public synchronized BanEntry createPermanentBan(OfflinePlayer target, String bannedIp, String reason, String bannedBy) {
        BanEntry ban = new BanEntry(
            this.nextBanId++,
            target.getName(),
            normalizeIp(bannedIp),
            reason,
            bannedBy,
            Instant.now(),
            null
        );
        this.bans.put(target.getUniqueId(), ban);
        save();
        return ban;
    }

    /**
     * Looks up by UUID first. Only when the player has no entry does it search every ban for the
     * same IP. The first match found wins, and `ConcurrentHashMap` iteration order is unspecified;
     * an expired match is removed and the lookup starts again.
     */
    public synchronized BanEntry getActiveBan(UUID playerId, String ip) {
        BanEntry ban = this.bans.get(playerId);
        if (ban == null) {
            // No ban for this player; fall back to a ban on the same IP
            String normalizedIp = normalizeIp(ip);
            if (normalizedIp == null) {
                return null;
            }

            for (BanEntry entry : this.bans.values()) {
                if (normalizedIp.equals(entry.bannedIp())) {
                    ban = entry;
                    break;
                }
            }

            if (ban == null) {
                return null;
            }
        }

        // Expired bans are removed lazily on lookup and the file is rewritten at once. Another ban
        // may still cover the same UUID or IP, so the lookup runs again without this entry.
        if (ban.isExpired(Instant.now())) {
            // removeExpiredEntry always removes this entry (by key, or by identity when it came
            // from the IP scan), so each recursive pass shrinks the map and the recursion ends.
            removeExpiredEntry(playerId, ban);
            save();
            return getActiveBan(playerId, ip);
        }

        return ban;
    }

    /**
     * Removes only the UUID entry; when the player had none it returns false without saving.
     */
    public synchronized boolean unban(UUID playerId) {
        BanEntry removed = this.bans.remove(playerId);
        if (removed == null) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Matches the stored name ignoring case; expired entries are skipped but not removed, and when
     * several match, the map's iteration order picks one.
     */
    public synchronized UUID findBannedPlayerId(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }

        for (Map.Entry<UUID, BanEntry> entry : this.bans.entrySet()) {
            if (entry.getValue().playerName() != null && entry.getValue().playerName().equalsIgnoreCase(name) && !entry.getValue().isExpired(Instant.now())) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Names of unexpired bans, with null or blank names dropped, sorted ignoring case; expired
     * entries stay in the map.
     */
    public synchronized List<String> getActiveBanNames() {
        Instant now = Instant.now();
        return this.bans.values().stream()
            .filter(ban -> !ban.isExpired(now))
            .map(BanEntry::playerName)
            .filter(name -> name != null && !name.isBlank())
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    public synchronized void shutdown() {
        save();
    }

    /**
     * A missing file is created empty through save, so the counter starts at 1.
     */
    private synchronized void load() {
        this.bans.clear();
        if (!this.storageFile.exists()) {
            save();
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(this.storageFile);
        // Clamped so that a zero or negative stored counter still starts ids at 1.
        this.nextBanId = Math.max(1L, config.getLong("next-ban-id", 1L));

        ConfigurationSection players = config.getConfigurationSection("players");
        if (players == null) {
            return;
        }

        Instant now = Instant.now();
        for (String key : players.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                String path = "players." + key + ".";
                // Missing fields fall back to defaults. The ban-id default is evaluated for every
                // key, so nextBanId goes up once per entry read even when a stored id is used.
                BanEntry ban = new BanEntry(
                    config.getLong(path + "ban-id", this.nextBanId++),
                    config.getString(path + "player-name", key),
                    normalizeIp(config.getString(path + "banned-ip")),
                    config.getString(path + "reason", "No reason provided"),
                    config.getString(path + "banned-by", "Console"),
                    Instant.ofEpochMilli(config.getLong(path + "banned-at", System.currentTimeMillis())),
                    config.contains(path + "expires-at") ? Instant.ofEpochMilli(config.getLong(path + "expires-at")) : null
                );
                // Expired entries are dropped here and leave the file at the next save.
                if (ban.isExpired(now)) {
                    continue;
                }
                this.bans.put(playerId, ban);
            } catch (IllegalArgumentException exception) {
                this.plugin.getLogger().warning("Ignoring invalid ban entry: " + key);
            }
        }
        cleanupExpired();
    }

    /**
     * Saves only when something was removed, so the file is not rewritten when nothing expired.
     */
    private synchronized void cleanupExpired() {
        boolean changed = false;
        Instant now = Instant.now();
        Iterator<Map.Entry<UUID, BanEntry>> iterator = this.bans.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BanEntry> entry = iterator.next();
            if (entry.getValue().isExpired(now)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    private synchronized void save() {
        // If the folder cannot be created, the save is skipped with a warning and nothing is
        // written.
        if (!this.plugin.getDataFolder().exists()) {
            if (!this.plugin.getDataFolder().mkdirs()) {
                this.plugin.getLogger().warning("Could not create plugin data folder for bans.");
                return;
            }
        }

        // Builds a fresh document from the map each time, so entries removed from memory disappear
        // from the file; the optional IP and expiry keys are written only when set.
        YamlConfiguration config = new YamlConfiguration();
        config.set("next-ban-id", this.nextBanId);

        for (Map.Entry<UUID, BanEntry> entry : this.bans.entrySet()) {
            BanEntry ban = entry.getValue();
            String path = "players." + entry.getKey() + ".";
            config.set(path + "ban-id", ban.banId());
            config.set(path + "player-name", ban.playerName());
            if (ban.bannedIp() != null) {
                config.set(path + "banned-ip", ban.bannedIp());
            }
            config.set(path + "reason", ban.reason());
            config.set(path + "banned-by", ban.bannedBy());
            config.set(path + "banned-at", ban.bannedAt().toEpochMilli());
            if (ban.expiresAt() != null) {
                config.set(path + "expires-at", ban.expiresAt().toEpochMilli());
            }
        }

        try {
            config.save(this.storageFile);
        } catch (IOException exception) {
            // Write failures are logged, not thrown; the bans in memory stay in effect.
            this.plugin.getLogger().warning("Failed to save bans.yml: " + exception.getMessage());
        }
    }

    /**
     * Removes by key when the UUID still maps to this exact instance; otherwise, as for a ban
     * found through the IP scan, it removes every entry holding this same object.
     */
    private void removeExpiredEntry(UUID playerId, BanEntry ban) {
        if (playerId != null && this.bans.get(playerId) == ban) {
            this.bans.remove(playerId);
            return;
        }

        this.bans.entrySet().removeIf(entry -> entry.getValue() == ban);
    }

    private static String normalizeIp(String ip) {
        if (ip == null || ip.isBlank() || "0.0.0.0".equals(ip)) {
            return null;
        }
        return ip;
    }
}
