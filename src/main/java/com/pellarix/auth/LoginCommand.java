/*
 * Bukkit executor for the login command. It rejects non-player senders and any argument count
 * other than one with a message. Otherwise it passes the password to AuthManager.executeLogin.
 */
package com.pellarix.auth;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LoginCommand implements CommandExecutor {

    private final AuthManager authManager;

    public LoginCommand(AuthManager authManager) {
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

        if (args.length != 1) {
            authManager.sendAuthMessage(player, "Usage: /login <password>");
            return true;
        }

        authManager.executeLogin(player, args[0]);
        return true;
    }
}
