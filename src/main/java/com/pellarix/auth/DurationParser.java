/*
 * Turns text such as "30m" into a Duration, and returns the caller's fallback for anything it
 * cannot read.
 */
package com.pellarix.auth;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DurationParser {

    /**
     * Matches a run of digits, optional whitespace, then optional letters. A sign, decimal point
     * or trailing text makes the match fail.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^(\\d+)\\s*([a-zA-Z]*)$");

    private DurationParser() {
    }

    static Duration parse(String raw, Duration fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }

        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = DURATION_PATTERN.matcher(normalized);
        if (!matcher.matches()) {
            return fallback;
        }

        long amount;
        try {
            // Digits beyond the long range throw here and give the fallback.
            amount = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException ex) {
            return fallback;
        }

        // Zero is rejected, so "0s" gives the fallback.
        if (amount <= 0) {
            return fallback;
        }

        String unit = matcher.group(2);
        // A bare number counts as seconds, so "45" is 45 seconds and "2 h" is two hours. The input
        // was lowercased first, so "5M" means five minutes.
        return switch (unit) {
            case "ms", "milli", "millis", "millisecond", "milliseconds" -> Duration.ofMillis(amount);
            case "s", "sec", "secs", "second", "seconds", "" -> Duration.ofSeconds(amount);
            case "m", "min", "mins", "minute", "minutes" -> Duration.ofMinutes(amount);
            case "h", "hr", "hrs", "hour", "hours" -> Duration.ofHours(amount);
            case "d", "day", "days" -> Duration.ofDays(amount);
            default -> fallback;
        };
    }
}
