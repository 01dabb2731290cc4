/*
 * Handles the temporary ban command in the same steps as the permanent one, plus a duration. parse
 * splits the arguments into the reason, the player name and one to three trailing integers for
 * days, months and years. onCommand turns these into an expiry instant before the asynchronous IP
 * lookup. It then switches to the main thread to create the ban, kick the player if online and
 * report back to the sender.
 */
package com.pellarix.commands;

import com.pellarix.PellaRixPlugin;
import com.pellarix.auth.AuthManager;
import com.pellarix.ban.BanEntry;
import com.pellarix.ban.BanMessageFormatter;
import com.pellarix.ban.BanService;
import com.pellarix.config.Messages;
import com.pellarix.util.MessageUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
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

public final class TempBanCommand implements CommandExecutor, TabCompleter {

    private final PellaRixPlugin plugin;
    private final BanService banService;
    private final AuthManager authManager;

    public TempBanCommand(PellaRixPlugin plugin, BanService banService, AuthManager authManager) {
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

        ParsedTempBan parsed = parse(args);
        if (parsed == null) {
            MessageUtil.send(sender, Messages.get("ban.commands.temp.usage"));
            return true;
        }

        OfflinePlayer targetPlayer = resolvePlayer(parsed.playerName());
        if (targetPlayer == null || targetPlayer.getName() == null) {
            MessageUtil.send(sender, Messages.get("ban.commands.never-joined"));
            return true;
        }

        // Computed before the IP lookup, so its delay does not lengthen the ban. Days are added
        // before months, so month-end clamping applies after the day shift; adding them in another
        // order can land on a different day. The local time is converted through the server's
        // default zone.
        Instant expiresAt = LocalDateTime.now()
            .plusDays(parsed.days())
            .plusMonths(parsed.months())
            .plusYears(parsed.years())
            .atZone(ZoneId.systemDefault())
            .toInstant();

        // runTask returns to the main thread because the lookup may finish on another thread.
        resolveIp(targetPlayer).whenComplete((ip, throwable) -> this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
            if (throwable != null) {
                MessageUtil.send(sender, Messages.get("ban.commands.ip-resolve-failed"));
                return;
            }

            BanEntry ban = this.banService.createTemporaryBan(targetPlayer, ip, parsed.reason(), sender.getName(), expiresAt);
            if (targetPlayer.isOnline() && targetPlayer.getPlayer() != null) {
                targetPlayer.getPlayer().kickPlayer(MessageUtil.legacyText(BanMessageFormatter.formatLegacy(ban)));
            }

            // The IP note is appended to the success text so the sender sees whether the IP is
            // covered too.
            String ipNote = ip == null ? "<gray> No IP was available to ban.</gray>" : "<gray> IP banned too.</gray>";
            String msg = Messages.get("ban.commands.temp.success").replace("{player}", targetPlayer.getName());
            MessageUtil.send(sender, msg + ipNote);
        }));

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is reason text, so suggestions match the last word only from the
        // second argument on.
        if (args.length >= 2) {
            return filterOfflinePlayers(args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    private static ParsedTempBan parse(String[] args) {
        // At least a reason, a player and one number are needed.
        if (args.length < 3) {
            return null;
        }

        // Up to three trailing integers: days, then optional months and years
        List<Integer> numericArgs = new ArrayList<>();
        int index = args.length - 1;
        // Scans from the end and stops at index 1, so args[0] is always reason text. Example:
        // ["spamming", "chat", "Steve", "7", "1"] collects [7, 1] and leaves index 2 for the name,
        // which gives reason "spamming chat", 7 days, 1 month and 0 years.
        while (index >= 1 && numericArgs.size() < 3 && isInteger(args[index])) {
            // Inserting at the front keeps the numbers in typed order, so the first number is
            // days.
            numericArgs.add(0, Integer.parseInt(args[index]));
            index--;
        }

        // A numeric player name can be taken as a number: ["griefing", "12345", "3"] collects
        // [12345, 3] and reaches index 0, so no name is left and the usage message is shown.
        if (numericArgs.isEmpty() || index < 1) {
            return null;
        }

        String playerName = args[index];
        String reason = String.join(" ", Arrays.copyOfRange(args, 0, index)).trim();
        if (reason.isEmpty()) {
            return null;
        }

        int days = numericArgs.get(0);
        int months = numericArgs.size() > 1 ? numericArgs.get(1) : 0;
        int years = numericArgs.size() > 2 ? numericArgs.get(2) : 0;
        // isInteger accepts a leading minus sign, so this check is what rejects negative values;
        // an all-zero duration is rejected too.
        if (days < 0 || months < 0 || years < 0 || (days == 0 && months == 0 && years == 0)) {
            return null;
        }

        return new ParsedTempBan(reason, playerName, days, months, years);
    }

    /**
     * A value outside int range fails here and is treated as text, either the player name or part
     * of the reason.
     */
    private static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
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
     * The online address is used at once; otherwise AuthManager's last known IP is looked up
     * asynchronously, and an empty result becomes null, so the ban covers the UUID only.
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

    /**
     * Holds the parsed counts, none negative and at least one above zero.
     */
    private record ParsedTempBan(String reason, String playerName, int days, int months, int years) {
    }
}
