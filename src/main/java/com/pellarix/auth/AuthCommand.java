/*
 * Runs the /auth admin subcommands after a permission check. Each action is matched by the
 * lowercased first argument together with an exact argument count, and AuthManager carries it out
 * and sends the reply. A sender without the permission gets only the refusal, even for a malformed
 * command.
 */
package com.pellarix.auth;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /auth for admins, from the console or in game: reset, unregister, changepassword and
 * reload.
 */
public final class AuthCommand implements CommandExecutor {

    private static final String PERMISSION = "pellarix.auth.admin";

    private final AuthManager authManager;

    public AuthCommand(AuthManager authManager) {
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            authManager.sendAuthMessage(sender, "You do not have permission to use this command.");
            return true;
        }

        // Returning true on every path keeps Bukkit from printing its own usage text.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // The count is part of every match, so "reset" with no name or with extra words falls
        // through to the usage line and never reaches AuthManager; "reset a b" has three arguments
        // and prints usage.
        if (action.equals("reset") && args.length == 2) {
            authManager.executeAdminReset(sender, args[1]);
        } else if (action.equals("unregister") && args.length == 2) {
            authManager.executeAdminUnregister(sender, args[1]);
        } else if (action.equals("changepassword") && args.length == 3) {
            // Only the action word is lowercased; the player name and the new password are passed
            // on exactly as typed.
            authManager.executeAdminChangePassword(sender, args[1], args[2]);
        } else if (action.equals("reload") && args.length == 1) {
            authManager.executeReload(sender);
        } else {
            authManager.sendAuthMessage(sender,
                    "Usage: /auth reset <player> | /auth unregister <player> | /auth changepassword <player> <newpassword> | /auth reload");
        }
        return true;
    }
}
