/*
 * Bukkit executor for the logout command. It rejects non-player senders and any arguments at all
 * with a message. Otherwise it calls AuthManager.executeLogout for the player.
 */
package com.pellarix.auth;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LogoutCommand implements CommandExecutor {

    private final AuthManager authManager;

    public LogoutCommand(AuthManager authManager) {
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            authManager.sendAuthMessage(sender, "This command is for players only.");
            // Returning true even on errors keeps Bukkit from printing the registered usage as
            // well.
            return true;
        }

        if (args.length != 0) {
            authManager.sendAuthMessage(player, "Usage: /logout");
            return true;
        }

        authManager.executeLogout(player);
        return true;
    }
}
