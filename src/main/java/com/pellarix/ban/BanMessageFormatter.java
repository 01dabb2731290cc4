/*
 * Builds the screen a banned player sees, both as a text component and as a legacy section-code
 * string. format stacks message templates from Messages, each parsed by MessageUtil and ended with
 * a newline by line, and fills their placeholders from the BanEntry. Permanent bans end with a
 * footer, while temporary ones end with a countdown built by formatRemaining and appendPart.
 */
package com.pellarix.ban;

import com.pellarix.config.Messages;
import com.pellarix.libs.kyori.adventure.text.Component;
import com.pellarix.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.pellarix.util.MessageUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class BanMessageFormatter {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    /**
     * An Instant has no calendar fields, so formatting it needs a zone; the date shown follows the
     * server's default zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        .withZone(ZoneId.systemDefault());

    private BanMessageFormatter() {
    }

    public static Component format(BanEntry ban) {
        // Placeholder values are put in as plain text before MessageUtil parses the line;
        // String.replace throws NullPointerException if bannedBy or reason is null.
        Component base = Component.empty()
            .append(line(MessageUtil.parse(Messages.get("ban.screen.title")))).append(Component.newline())
            .append(line(MessageUtil.parse(Messages.get("ban.screen.server-name")))).append(Component.newline())
            .append(line(MessageUtil.parse(ban.isPermanent() ? Messages.get("ban.screen.permanent-header") : Messages.get("ban.screen.temporary-header")))).append(Component.newline())
            .append(Component.newline())
            .append(line(MessageUtil.parse(Messages.get("ban.screen.banned-by").replace("{banned_by}", ban.bannedBy()))))
            .append(line(MessageUtil.parse(Messages.get("ban.screen.reason").replace("{reason}", ban.reason()))))
            .append(line(MessageUtil.parse(Messages.get("ban.screen.ban-id").replace("{ban_id}", String.valueOf(ban.banId())))))
            .append(line(MessageUtil.parse(Messages.get("ban.screen.banned-on").replace("{date}", DATE_FORMAT.format(ban.bannedAt())))));

        // Only the temporary branch calls formatRemaining, so expiresAt is read only when the ban
        // is not permanent.
        if (ban.isPermanent()) {
            return base.append(Component.newline())
                .append(line(MessageUtil.parse(Messages.get("ban.screen.permanent-footer"))))
                .append(Component.newline());
        }

        base = base.append(Component.newline())
            .append(line(MessageUtil.parse(Messages.get("ban.screen.expires-in"))))
            .append(line(MessageUtil.parse("<white>" + formatRemaining(ban.expiresAt()) + "</white>")))
            .append(Component.newline());
        return base;
    }

    /**
     * Used for kick messages; the section-sign serializer turns the component back into legacy
     * color codes.
     */
    public static String formatLegacy(BanEntry ban) {
        return LEGACY.serialize(format(ban));
    }

    private static Component line(Component component) {
        return component.append(Component.newline());
    }

    /**
     * Example: 1 day 2 hours 5 minutes 30 seconds left gives 1565 total minutes, so days 1, hours
     * 125 / 60 = 2, minutes 5, which gives "1 day, 2 hours, 5 minutes"; seconds are dropped.
     */
    private static String formatRemaining(Instant expiresAt) {
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        // A zero or past expiry shows the expired text instead of a countdown.
        if (remaining.isNegative() || remaining.isZero()) {
            return Messages.get("ban.screen.expired");
        }

        long totalMinutes = remaining.toMinutes();
        long days = totalMinutes / (24 * 60);
        long hours = (totalMinutes % (24 * 60)) / 60;
        long minutes = totalMinutes % 60;
        StringBuilder builder = new StringBuilder();
        appendPart(builder, days, "day");
        appendPart(builder, hours, "hour");
        appendPart(builder, minutes, "minute");
        // Under a minute, toMinutes is 0, every part is skipped and the builder stays empty.
        return builder.isEmpty() ? Messages.get("ban.screen.less-than-minute") : builder.toString();
    }

    private static void appendPart(StringBuilder builder, long value, String label) {
        // Zero parts are left out, so 3 days and 1 minute reads "3 days, 1 minute"; any value
        // other than 1 gets a plural s.
        if (value <= 0L) {
            return;
        }
        if (!builder.isEmpty()) {
            builder.append(", ");
        }
        builder.append(value).append(' ').append(label);
        if (value != 1L) {
            builder.append('s');
        }
    }
}
