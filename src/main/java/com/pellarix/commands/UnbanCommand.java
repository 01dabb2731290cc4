/*
 * Lifts a ban by player name. BanService turns the typed name into a player id, and only a name it
 * resolves is unbanned, with the success text naming the player as typed. Tab completion offers
 * names from the same service's active bans. The class holds no state beyond the service, so each
 * call reads current ban data.
 */
package com.pellarix.commands;

import com.pellarix.ban.BanService;
import com.pellarix.config.Messages;
import com.pellarix.util.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Usage is `<player>`: lifts the active ban held under that name.
 */
public final class UnbanCommand implements CommandExecutor, TabCompleter {

    private final BanService banService;

    public UnbanCommand(BanService banService) {
        this.banService = banService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("pellarix.ban.admin")) {
            MessageUtil.send(sender, Messages.get("ban.commands.no-permission"));
            return true;
        }

        if (args.length != 1) {
            MessageUtil.send(sender, Messages.get("ban.commands.unban.usage"));
            return true;
        }

        // A null id means no ban is held under this name, so the sender is told so and unban is
        // never called.
        UUID playerId = this.banService.findBannedPlayerId(args[0]);
        if (playerId == null) {
            MessageUtil.send(sender, Messages.get("ban.commands.unban.not-banned"));
            return true;
        }

        this.banService.unban(playerId);
        // The {player} placeholder gets the argument as the sender typed it, not the stored name
        // with its own casing.
        MessageUtil.send(sender, Messages.get("ban.commands.unban.success").replace("{player}", args[0]));
        return true;
    }

    /**
     * Offers the names under an active ban that start with what is typed, ignoring case.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion is offered only for the first argument; any further word gets an empty list.
        if (args.length != 1) {
            return Collections.emptyList();
        }
        // Both sides are lowercased, so typing "ab" offers both "Abc" and "ABD".
        String lower = args[0].toLowerCase(Locale.ROOT);
        return this.banService.getActiveBanNames().stream()
            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lower))
            .toList();
    }
}
