/*
 * Handles the permanent ban command. It checks the permission, parses the reason and player name,
 * finds the player among online and known offline players, and then resolves an IP before banning.
 * The IP comes from the live connection or, for offline players, asynchronously from AuthManager's
 * last known IP. Once that lookup finishes, the work returns to the main server thread to create
 * the ban in BanService, kick the player if online and report back to the sender. Tab completion
 * suggests known player names.
 */
package com.pellarix.commands;

import com.pellarix.PellaRixPlugin;
import com.pellarix.auth.AuthManager;
import com.pellarix.ban.BanEntry;
import com.pellarix.ban.BanMessageFormatter;
import com.pellarix.ban.BanService;
import com.pellarix.config.Messages;
import com.pellarix.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class PremanentBanCommand implements CommandExecutor, TabCompleter {

    private final PellaRixPlugin plugin;
    private final BanService banService;
    private final AuthManager authManager;

    public PremanentBanCommand(PellaRixPlugin plugin, BanService banService, AuthManager authManager) {
        this.plugin = plugin;
        this.banService = banService;
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pellarix.ban.admin")) {
            MessageUtil.send(sender, Messages.get("ban.commands.no-permission"));
            return true;
        }

        // The arguments are the reason first and the player name last.
        ParsedPermanentBan parsed = parse(args);
        if (parsed == null) {
            MessageUtil.send(sender, Messages.get("ban.commands.permanent.usage"));
            return true;
        }

        OfflinePlayer targetPlayer = resolvePlayer(parsed.playerName());
        // A player with no stored name has never joined, so nothing is banned.
        if (targetPlayer == null || targetPlayer.getName() == null) {
            MessageUtil.send(sender, Messages.get("ban.commands.never-joined"));
            return true;
        }

        // whenComplete can run on whatever thread finished the lookup, so runTask moves the ban,
        // the kick and the messages onto the main server thread.
        resolveIp(targetPlayer).whenComplete((ip, throwable) -> this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
            if (throwable != null) {
                // If the IP lookup failed, no ban is created and the sender is told.
                MessageUtil.send(sender, Messages.get("ban.commands.ip-resolve-failed"));
                return;
            }

            BanEntry ban = this.banService.createPermanentBan(targetPlayer, ip, parsed.reason(), sender.getName());
            // The kick uses the same ban screen that the pre-login check shows on later attempts.
            if (targetPlayer.isOnline() && targetPlayer.getPlayer() != null) {
                targetPlayer.getPlayer().kickPlayer(MessageUtil.legacyText(BanMessageFormatter.formatLegacy(ban)));
            }

            // The note tells the sender whether the ban also covers an IP.
            String ipNote = ip == null ? Messages.get("ban.commands.no-ip-banned") : Messages.get("ban.commands.ip-banned");
            String msg = Messages.get("ban.commands.permanent.success").replace("{player}", targetPlayer.getName());
            MessageUtil.send(sender, msg + ipNote);
        }));

        // Always true: errors are reported through messages, so Bukkit does not show the command's
        // usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is free reason text, so suggestions start from the second argument
        // and match the last word being typed.
        if (args.length >= 2) {
            return filterOfflinePlayers(args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    /**
     * Example: ["griefing", "spawn", "Steve"] gives reason "griefing spawn" and player "Steve".
     * Fewer than two arguments, or a reason that trims to empty, yields null and the usage
     * message.
     */
    private static ParsedPermanentBan parse(String[] args) {
        if (args.length < 2) {
            return null;
        }

        String playerName = args[args.length - 1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 0, args.length - 1)).trim();
        if (reason.isEmpty()) {
            return null;
        }

        return new ParsedPermanentBan(reason, playerName);
    }

    /**
     * Tries an exact online name, then a case-insensitive online match, then a case-insensitive
     * match among offline players; the first hit wins.
     */
    private static OfflinePlayer resolvePlayer(String name) {
        Player onlinePlayer = Bukkit.getPlayerExact(name);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }

        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(name)) {
                return offlinePlayer;
            }
        }

        return null;
    }

    /**
     * Only the online path completes at once; the offline path waits on AuthManager and turns an
     * empty result into a null IP, which bans by UUID alone.
     */
    private CompletableFuture<String> resolveIp(OfflinePlayer targetPlayer) {
        if (targetPlayer.isOnline() && targetPlayer.getPlayer() != null && targetPlayer.getPlayer().getAddress() != null
            && targetPlayer.getPlayer().getAddress().getAddress() != null) {
            return CompletableFuture.completedFuture(targetPlayer.getPlayer().getAddress().getAddress().getHostAddress());
        }

        if (targetPlayer.getName() == null) {
            return CompletableFuture.completedFuture(null);
        }

        return this.authManager.findLastKnownIp(targetPlayer.getName()).thenApply(value -> value.orElse(null));
    }

    /**
     * Prefix match ignoring case, using Locale.ROOT so that lowercasing does not depend on the
     * server locale.
     */
    private static List<String> filterOfflinePlayers(String partial) {
        String lower = partial.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            String name = player.getName();
            if (name != null && name.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(name);
            }
        }
        return matches;
    }

    private record ParsedPermanentBan(String reason, String playerName) {
    }
}
