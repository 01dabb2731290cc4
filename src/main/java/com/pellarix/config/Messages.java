package com.pellarix.config;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Texts from messages.yml, in MiniMessage. A key missing from the file comes back as the key
 * itself, so a gap shows where it is.
 */
public final class Messages {

    private static volatile YamlConfiguration messages = new YamlConfiguration();

    private Messages() {
    }

    public static void init(YamlConfiguration configuration) {
        messages = configuration;
    }

    public static String get(String key) {
        return messages.getString(key, key);
    }

    public static List<String> getList(String key) {
        List<String> lines = messages.getStringList(key);
        return lines.isEmpty() ? List.of(key) : lines;
    }
}
