/*
 * Filters player commands before they run. A fixed set of command names is cancelled for any
 * player lacking the bypass permission, with an action-bar notice and a low note sound. For
 * players AuthManager still requires to authenticate, server-switch commands are cancelled with
 * their own message. Commands AuthManager allows are let through, and anything else is cancelled
 * with the must-login message. Every check compares the name produced by normalizeCommand.
 */
package com.pellarix.auth;

import com.pellarix.util.MessageUtil;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Sound;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class CommandBlockListener implements Listener {

        /**
         * Entries are matched against normalized names: lowercase, with no leading slash, no
         * arguments and no namespace prefix.
         */
        private static final Set<String> BLOCKED_COMMANDS = Set.of(
            "?",
            "about",
            "help",
            "pl",
            "plugins",
            "ver",
            "version",
            "icanhasbukkit",
            "teammsg",
            "tm",
            "trigger",
            "paper",
            "shop",
            "clearlagtimer",
            "customimage",
            "deluxemenu",
            "vote-notice",
            "csf",
            "avoid-combat-notice",
            "cc",
            "lagg",
            "pufferfish",
            "purpur",
            "spigot"
        );

        private static final String BYPASS_PERMISSION = "lobbynexus.commandblock.bypass";

    private final AuthManager authManager;

    public CommandBlockListener(AuthManager authManager) {
        this.authManager = authManager;
    }

    /**
     * HIGHEST priority with ignoreCancelled false runs this late, and it still inspects commands
     * that other listeners already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String rawMessage = event.getMessage();
        String command = normalizeCommand(rawMessage);

                // The block list applies to every player, authenticated or not, which is why it is
                // checked before the authentication test.
                if (BLOCKED_COMMANDS.contains(command) && !event.getPlayer().hasPermission(BYPASS_PERMISSION)) {
                    event.setCancelled(true);
                        MessageUtil.actionBar(
                            event.getPlayer(),
                            "<red><bold>✖</bold> <gray>Unknown or blocked command.</gray></red>"
                        );
                        event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.8f);
                    return;
                }

        if (!authManager.isAuthenticationRequired(event.getPlayer())) {
            return;
        }

        if (isProxyCommand(command)) {
            event.setCancelled(true);
            authManager.sendAuthMessage(event.getPlayer(), "§cYou must login before you can switch servers.");
            return;
        }

        // AuthManager receives the full raw message, including the slash and arguments, rather
        // than the normalized name.
        if (authManager.isAllowedUnauthenticatedCommand(rawMessage)) {
            return;
        }

        event.setCancelled(true);
        authManager.sendMustLoginMessage(event.getPlayer());
    }

    private static boolean isProxyCommand(String command) {
        return command.equals("server")
                || command.equals("vserver")
                || command.equals("velocity")
                || command.equals("send")
                || command.equals("connect")
                || command.equals("hub")
                || command.equals("lobby")
                || command.equals("proxyserver")
                || command.equals("bungee")
                || command.equals("play")
                || command.equals("go");
    }

    /**
     * Reduces a message to its bare lowercase command name. For example, "/Bukkit:Help me" becomes
     * "Bukkit:Help me", then "Bukkit:Help", then "Help", then "help". A trailing colon as in
     * "foo:" is kept, and null yields an empty string.
     */
    private static String normalizeCommand(String rawMessage) {
        String input = rawMessage == null ? "" : rawMessage.trim();
        if (input.startsWith("/")) {
            input = input.substring(1);
        }

        int spaceIndex = input.indexOf(' ');
        if (spaceIndex >= 0) {
            input = input.substring(0, spaceIndex);
        }

        // Strip a "namespace:" prefix such as "bukkit:help"
        int namespaceIndex = input.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex < input.length() - 1) {
            input = input.substring(namespaceIndex + 1);
        }

        return input.toLowerCase(Locale.ROOT);
    }
}
