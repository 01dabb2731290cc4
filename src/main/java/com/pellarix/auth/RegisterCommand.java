/*
 * Bukkit executor for the register command. It rejects non-player senders and any argument count
 * other than two with a message. Otherwise it passes both password entries to
 * AuthManager.executeRegister.
 */
package com.pellarix.auth;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RegisterCommand implements CommandExecutor {

    private final AuthManager authManager;

    public RegisterCommand(AuthManager authManager) {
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

        if (args.length != 2) {
            authManager.sendAuthMessage(player, "Usage: /register <password> <password>");
            return true;
        }

        authManager.executeRegister(player, args[0], args[1]);
        return true;
    }
}
