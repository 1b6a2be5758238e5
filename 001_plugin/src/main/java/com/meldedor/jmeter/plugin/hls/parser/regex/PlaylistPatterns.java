package com.meldedor.jmeter.plugin.hls.parser.regex;

import java.util.regex.Pattern;

/**
 * Patterns of the HLS tags whose values the parser reads (RFC 8216, section 4.3); group 1 holds the value.
 */
public final class PlaylistPatterns {
    /** EXT-X-TARGETDURATION:&lt;s&gt; */
    public static final Pattern TARGET_DURATION_PATTERN = Pattern.compile("#EXT-X-TARGETDURATION:(\\d+(?:\\.\\d+)?)");

    /** EXT-X-MEDIA-SEQUENCE:&lt;number&gt; */
    public static final Pattern MEDIA_SEQUENCE_PATTERN = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:(\\d+)");

    /** A decimal-integer tag value, such as EXT-X-VERSION:&lt;n&gt; */
    public static final Pattern INT_VALUE_PATTERN = Pattern.compile("^#[A-Z0-9-]+:(\\d+)\\s*$");

    /** The value of a tag, such as EXT-X-PLAYLIST-TYPE:&lt;type-enum&gt; */
    public static final Pattern TAG_VALUE_PATTERN = Pattern.compile("^#[A-Z0-9-]+:(.*?)\\s*$");

    /** EXT-X-START: group 1 TIME-OFFSET, group 2 PRECISE (absent: null) */
    public static final Pattern START_PATTERN = Pattern.compile("TIME-OFFSET=(-?\\d+(?:\\.\\d+)?)(?:,PRECISE=(YES|NO))?");

    /** EXT-X-KEY: group 1 METHOD, group 3 URI (absent: null) */
    public static final Pattern ENCRYPTION_KEY_PATTERN = Pattern.compile("METHOD=([A-Z0-9-]+)(,URI=\"([^\"]*)\")?");

    private PlaylistPatterns() {
    }
}
