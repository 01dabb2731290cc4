// Stand-in for the Bukkit API, which no registry here serves: only the members this project calls.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The plugin.yml of a plug-in: its name, main class and commands with their usage lines. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final Map<String, String> commandUsages = new LinkedHashMap<>();
    /** Adventure adds ViaVersion here by reflection. */
    private List<String> softDepend = List.of();

    public PluginDescriptionFile(InputStream stream) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            yaml.load(reader);
        }
        this.name = yaml.getString("name");
        this.main = yaml.getString("main");
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        if (commands != null) {
            for (String command : commands.getKeys(false)) {
                commandUsages.put(command, commands.getString(command + ".usage"));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public Map<String, String> getCommandUsages() {
        return commandUsages;
    }
}
