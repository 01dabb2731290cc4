// Stand-in for the Bukkit API, which no registry here serves: only the members this project calls.
package org.bukkit.command;

import java.util.List;

/**
 * A command declared in plugin.yml. Without an executor it fails, so the server shows its usage;
 * without a completer it offers nothing.
 */
public final class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage) {
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            if (usage != null) {
                sender.sendMessage(usage.replace("<command>", label));
            }
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
