/*
 * Checks without a running server the rules other code rests on: duration parsing, clamping of
 * auth settings, legacy colour conversion and the remaining time on a ban screen. The ban screen
 * test first gives Messages the shipped messages.yml, so the screen carries the wording its
 * assertions search for.
 */
package com.pellarix.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellarix.ban.BanEntry;
import com.pellarix.ban.BanMessageFormatter;
import com.pellarix.config.Messages;
import com.pellarix.util.MessageUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class RulesTest {

    @Test
    void durationParsing() {
        Duration fallback = Duration.ofSeconds(7);
        // Units may be long or short, in any case, with spaces around; a bare number such as 90 is
        // read as seconds.
        assertEquals(Duration.ofMinutes(15), DurationParser.parse("15m", fallback));
        assertEquals(Duration.ofHours(5), DurationParser.parse(" 5 H ", fallback));
        assertEquals(Duration.ofMillis(500), DurationParser.parse("500ms", fallback));
        assertEquals(Duration.ofDays(2), DurationParser.parse("2days", fallback));
        assertEquals(Duration.ofSeconds(90), DurationParser.parse("90", fallback));
        // Zero, a negative, a fraction, an unknown unit, plain text, empty, null and a count too
        // large for a long all give the fallback.
        for (String bad : new String[] {"0s", "-5s", "1.5m", "5 weeks", "soon", "", null, "99999999999999999999s"}) {
            assertEquals(fallback, DurationParser.parse(bad, fallback), bad);
        }
    }

    @Test
    void settingsAreClamped() {
        YamlConfiguration config = new YamlConfiguration();
        // Out-of-range values are pulled into range: timeout 0 becomes 5, bcrypt cost 20 becomes
        // 15 and 2 becomes 4, pool size -3 and max players 0 become 1.
        config.set("auth.login-timeout", 0);
        config.set("auth.bcrypt-cost", 20);
        config.set("auth.database.pool-size", -3);
        // The type is trimmed and read without regard to case, and an unknown type falls back to
        // SQLITE.
        config.set("auth.database.type", " MySQL ");
        config.set("ip-limit.max-players", 0);
        config.set("session.duration", "2h");
        AuthSettings settings = AuthSettings.fromConfig(config);
        assertEquals(5, settings.loginTimeoutSeconds());
        assertEquals(15, settings.bcryptCost());
        assertEquals(1, settings.databasePoolSize());
        assertEquals(AuthSettings.StorageType.MYSQL, settings.storageType());
        assertEquals(1, settings.ipLimitMaxPlayers());
        assertEquals(Duration.ofHours(2), settings.sessionDuration());

        config.set("auth.bcrypt-cost", 2);
        config.set("auth.database.type", "postgres");
        // With both session.duration and auth.session-duration set, the auth. key wins.
        config.set("auth.session-duration", "10m");
        settings = AuthSettings.fromConfig(config);
        assertEquals(4, settings.bcryptCost());
        assertEquals(AuthSettings.StorageType.SQLITE, settings.storageType());
        assertEquals(Duration.ofMinutes(10), settings.sessionDuration());
    }

    @Test
    void legacyColourCodes() {
        assertEquals("\u00A7cRed", MessageUtil.legacyText("&cRed"));
        // A hex colour in either form, &#rrggbb or &x followed by six &-digits, becomes the same
        // section-sign sequence.
        String orange = "\u00A7x\u00A7f\u00A7f\u00A78\u00A78\u00A70\u00A70Hi";
        assertEquals(orange, MessageUtil.legacyText("&#ff8800Hi"));
        assertEquals(orange, MessageUtil.legacyText("&x&f&f&8&8&0&0Hi"));
        // A trailing & and an & before a letter that is no code are left unchanged.
        assertEquals("Price 5&", MessageUtil.legacyText("Price 5&"));
        assertEquals("&zoo", MessageUtil.legacyText("&zoo"));
    }

    @Test
    void banScreenRemainingTime() throws Exception {
        YamlConfiguration messages = new YamlConfiguration();
        messages.load(new InputStreamReader(RulesTest.class.getClassLoader().getResourceAsStream("messages.yml"), StandardCharsets.UTF_8));
        Messages.init(messages);
        Instant now = Instant.now();
        // 1565 minutes and 30 seconds is 1 day, 2 hours and 5 minutes; a zero part is left out, as
        // the next case shows with no hours.
        assertTrue(screen(now.plusSeconds(1565 * 60 + 30)).contains("1 day, 2 hours, 5 minutes"));
        assertTrue(screen(now.plusSeconds(2 * 86400 + 3 * 60 + 30)).contains("2 days, 3 minutes"));
        assertTrue(screen(now.plusSeconds(30)).contains("less than a minute"));
        assertTrue(screen(now.minusSeconds(1)).contains("expired"));
        assertTrue(screen(null).contains("This ban does not expire."));
    }

    private static String screen(Instant expiresAt) {
        // The entry has no IP and a ban time of now; only the expiry differs between cases.
        return BanMessageFormatter.formatLegacy(new BanEntry(1, "Steve", null, "spam", "CONSOLE", Instant.now(), expiresAt));
    }
}
