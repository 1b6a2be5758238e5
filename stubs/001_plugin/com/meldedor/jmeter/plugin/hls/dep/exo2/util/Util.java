// Small stand-in for the relocated third-party player library (ExoPlayer), which Maven Central does not serve:
// only the members the callers use, written from them and from XML Schema's xs:dateTime.
package com.meldedor.jmeter.plugin.hls.dep.exo2.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

    // xs:dateTime: [-]yyyy-mm-ddThh:mm:ss[.s+][Z|(+|-)hh:mm]
    private static final Pattern XS_DATE_TIME = Pattern.compile(
            "(-?\\d{4,}-\\d\\d-\\d\\d)[Tt](\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?)([Zz]|[+-]\\d\\d:\\d\\d)?");

    private Util() {
    }

    public static boolean areEqual(final Object a, final Object b) {
        return Objects.equals(a, b);
    }

    /** Milliseconds since the epoch; a value without time zone is taken as UTC. */
    public static long parseXsDateTime(final String value) {
        final Matcher m = XS_DATE_TIME.matcher(value.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid xs:dateTime: " + value);
        }
        final ZoneOffset zone = m.group(3) == null || m.group(3).equalsIgnoreCase("Z") ? ZoneOffset.UTC : ZoneOffset.of(m.group(3));
        return LocalDateTime.parse(m.group(1) + 'T' + m.group(2)).toInstant(zone).toEpochMilli();
    }
}
