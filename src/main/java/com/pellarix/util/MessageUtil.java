/*
 * Converts player-facing text into Adventure components and delivers it through the plugin's
 * Adventure audiences as chat, action bar or title. Input may mix MiniMessage tags with ampersand
 * or section-sign legacy codes, including both hex colour forms; legacyToMiniMessage rewrites
 * those codes into MiniMessage tags before parse hands the string to MiniMessage. legacyText goes
 * the other way, rendering a component back to section-sign codes with hex colours in the
 * repeated-character x form.
 */
package com.pellarix.util;

import com.pellarix.PellaRixPlugin;
import com.pellarix.libs.kyori.adventure.text.Component;
import com.pellarix.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.pellarix.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.pellarix.libs.kyori.adventure.title.Title;

import java.time.Duration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageUtil {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Emits hex colours as the section-sign x sequence with one prefixed character per digit,
     * matching the form consumedLegacyLength and readHexColor accept.
     */
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.builder()
            .character('\u00A7')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private MessageUtil() {
    }

    /**
     * The player and sender overloads send the same parsed text, through the audience for a player
     * or for a general sender.
     */
    public static void send(Player player, String miniMessage) {
        PellaRixPlugin.getInstance()
                .adventure()
                .player(player)
                .sendMessage(parse(miniMessage));
    }

    public static void send(CommandSender sender, String miniMessage) {
        PellaRixPlugin.getInstance()
                .adventure()
                .sender(sender)
                .sendMessage(parse(miniMessage));
    }

    public static void send(CommandSender sender, Component component) {
        PellaRixPlugin.getInstance()
                .adventure()
                .sender(sender)
                .sendMessage(component);
    }

    public static void actionBar(Player player, String miniMessage) {
        PellaRixPlugin.getInstance()
                .adventure()
                .player(player)
                .sendActionBar(parse(miniMessage));
    }

    /**
     * Title timing is fixed at 200 ms fade-in, two seconds on screen and 300 ms fade-out; a null
     * subtitle becomes an empty component.
     */
    public static void title(Player player, String title, String subtitle) {
        Component titleComp = parse(title);
        Component subtitleComp = parse(subtitle);
        PellaRixPlugin.getInstance()
                .adventure()
                .player(player)
                .showTitle(Title.title(titleComp, subtitleComp,
                        Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ofMillis(300))));
    }

    /**
     * Null input becomes an empty string, so every caller receives a component rather than an
     * exception.
     */
    public static Component parse(String text) {
        return MINI.deserialize(legacyToMiniMessage(text == null ? "" : text));
    }

    /**
     * Round-trips mixed text into pure section-sign legacy form.
     */
    public static String legacyText(String text) {
        return LEGACY_SECTION.serialize(parse(text));
    }

    public static String legacyText(Component component) {
        return LEGACY_SECTION.serialize(component);
    }

    private static String legacyToMiniMessage(String text) {
        // Collapses an ampersand directly followed by a section sign so the pair is read as one
        // section-sign code.
        String normalized = text.contains("&\u00A7") ? text.replace("&\u00A7", "\u00A7") : text;
        StringBuilder result = new StringBuilder(normalized.length() + 32);
        for (int i = 0; i < normalized.length(); i++) {
            char current = normalized.charAt(i);
            // A code character in the last position has nothing to pair with and is copied as-is.
            if ((current == '&' || current == '\u00A7') && i + 1 < normalized.length()) {
                String replacement = replacementFor(normalized, i);
                if (replacement != null) {
                    result.append(replacement);
                    // Skips the rest of the code, e.g. for "&#FF0000Hi" consumedLegacyLength
                    // returns 8, i advances by 7, and the loop increment lands on 'H'.
                    i += consumedLegacyLength(normalized, i) - 1;
                    continue;
                }
            }
            result.append(current);
        }
        return result.toString();
    }

    /**
     * Colour codes emit a reset first, so earlier formatting is dropped, e.g. "&l&cX" becomes
     * "<bold><reset><red>X" and X is not bold; format codes add no reset, and unknown letters
     * return null so the code stays literal text.
     */
    private static String replacementFor(String text, int index) {
        if (matchesHexColor(text, index)) {
            return "<reset><#" + readHexColor(text, index) + ">";
        }
        return switch (Character.toLowerCase(text.charAt(index + 1))) {
            case '0' -> "<reset><black>";
            case '1' -> "<reset><dark_blue>";
            case '2' -> "<reset><dark_green>";
            case '3' -> "<reset><dark_aqua>";
            case '4' -> "<reset><dark_red>";
            case '5' -> "<reset><dark_purple>";
            case '6' -> "<reset><gold>";
            case '7' -> "<reset><gray>";
            case '8' -> "<reset><dark_gray>";
            case '9' -> "<reset><blue>";
            case 'a' -> "<reset><green>";
            case 'b' -> "<reset><aqua>";
            case 'c' -> "<reset><red>";
            case 'd' -> "<reset><light_purple>";
            case 'e' -> "<reset><yellow>";
            case 'f' -> "<reset><white>";
            case 'k' -> "<obfuscated>";
            case 'l' -> "<bold>";
            case 'm' -> "<strikethrough>";
            case 'n' -> "<underlined>";
            case 'o' -> "<italic>";
            case 'r' -> "<reset>";
            default -> null;
        };
    }

    /**
     * Must agree with matchesHexColor: 14 characters for the x form, 8 for the # form, and 2 for a
     * single code letter.
     */
    private static int consumedLegacyLength(String text, int index) {
        if (matchesHexColor(text, index)) {
            char prefix = text.charAt(index);
            if (index + 13 < text.length()
                    && Character.toLowerCase(text.charAt(index + 1)) == 'x'
                    && text.charAt(index + 2) == prefix) {
                return 14;
            }
            return 8;
        }
        return 2;
    }

    /**
     * The # form needs the prefix, '#' and six hex digits; the x form needs 'x' or 'X' followed by
     * six pairs of repeated prefix and hex digit, e.g. "&x&f&f&0&0&0&0" is 14 characters and index
     * + 13 is its last one.
     */
    private static boolean matchesHexColor(String text, int index) {
        char prefix = text.charAt(index);
        if (index + 7 < text.length() && text.charAt(index + 1) == '#') {
            for (int offset = 2; offset <= 7; offset++) {
                if (!isHex(text.charAt(index + offset))) {
                    return false;
                }
            }
            return true;
        }
        if (index + 13 < text.length() && Character.toLowerCase(text.charAt(index + 1)) == 'x') {
            for (int offset = 2; offset <= 12; offset += 2) {
                if (text.charAt(index + offset) != prefix || !isHex(text.charAt(index + offset + 1))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * For the x form the digits sit at odd offsets 3 to 13, e.g. "&x&f&f&0&0&0&0" yields "ff0000".
     */
    private static String readHexColor(String text, int index) {
        if (text.charAt(index + 1) == '#') {
            return text.substring(index + 2, index + 8);
        }
        StringBuilder hex = new StringBuilder(6);
        for (int offset = 3; offset <= 13; offset += 2) {
            hex.append(text.charAt(index + offset));
        }
        return hex.toString();
    }

    /**
     * Accepts either letter case, and MiniMessage receives the digits unchanged.
     */
    private static boolean isHex(char character) {
        return character >= '0' && character <= '9'
                || character >= 'a' && character <= 'f'
                || character >= 'A' && character <= 'F';
    }
}
