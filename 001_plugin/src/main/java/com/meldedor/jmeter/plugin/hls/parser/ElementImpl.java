/*
 * Holds one media chunk of a parsed playlist with its timing, byte-range and encryption data, plus
 * small value types describing video, audio, subtitle, stream and encryption details. The
 * constructor rejects a null URL and any duration below -1. Afterwards url, timestamp, timeShift
 * and bandwidth can change through setters, and the package-private fields are assigned from
 * within the package after construction. equals and hashCode compare sequence number, duration,
 * start time, path and URL, whereas isSameChunk matches on URL and start and end times. Each class
 * builds its own static string table at class load, through a private decodeChars/decodeString
 * pair with its own key values, for toString and constructor messages.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.videostreaming.parser.AudioInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.EncryptionInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.StreamInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.SubtitlesInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.VideoInfo;

import java.net.URI;
import java.util.Objects;

/**
 * Final and package-private, so only code in this package creates elements; other code sees them
 * through ChunkElement.
 */
final class ElementImpl implements ChunkElement {

    private final EncryptionInfo encryption;
    private final float duration;
    /**
     * Not final: setUrl may replace it, and the new value takes part in equals, hashCode and
     * isSameChunk. An element held in a hash-based set or used as a map key must therefore not
     * have its URL changed while stored.
     */
    private String url;
    private final String path;
    /**
     * Returned by getSequenceNumber and compared in equals and hashCode.
     */
    private final long number;
    /**
     * Nullable; whether it is null decides which branch isSameChunk takes.
     */
    private Long startTime;
    private Long endTime;
    /**
     * Stays null if constructed with null, until setTimestamp assigns a value, so getTime may
     * return null.
     */
    private Long timestamp;
    /**
     * Remains 0 until setTimeShift is called.
     */
    private long timeShift;
    private boolean discontinuity;
    private long bandwidth;
    // set by ElementBuilder
    String category;
    Long availabilityStartTime;
    Long availabilityEndTime;
    Long byteRangeStart;
    Long byteRangeLength;
    Long bitrate;

    public ElementImpl(final long number,
                       final EncryptionInfo encryption,
                       final float duration,
                       final String url,
                       final Long startTime,
                       final Long endTime,
                       final String path,
                       final Long timestamp,
                       final boolean discontinuity) {

        // Rejecting null here keeps url non-null unless setUrl later passes null, which
        // isSameChunk relies on when it calls url.equals.
        if (url == null) {
            throw new IllegalArgumentException(strings[0]);
        }
        // -1 is accepted, as is anything above it: -1 and 0.5 pass, while -1.5 throws with message
        // strings[1].
        if (duration < -1) {
            throw new IllegalArgumentException(strings[1]);
        }

        this.number = number;
        this.encryption = encryption;
        this.duration = duration;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.path = path;
        this.timestamp = timestamp;
        this.discontinuity = discontinuity;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Fields are concatenated in the order url, duration, startTime, endTime, path,
        // encryption, each preceded by a table entry. Null values print as "null".
        return strings[7] + url + strings[6] + duration + strings[3] + startTime + strings[4] + endTime + strings[5] + path + strings[2] + encryption + '}';
    }

    /**
     * Its own strings field and decode methods shadow the outer ones, so toString here reads this
     * class's four-entry table.
     */
    public static final class VideoInfoImpl implements VideoInfo {
        private final String id, codec, resolution, profile;
        private final boolean isMain;

        private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

        public VideoInfoImpl(final String id, final String codec, final boolean isMain,
                             final String resolution, final String profile) {
            this.id = id;
            this.codec = codec;
            this.isMain = isMain;
            this.resolution = resolution;
            this.profile = profile;
        }

        @Override
        public String getCodec() {
            return codec;
        }

        @Override
        public String toString() {
            // Prints id, codec, resolution and isMain, each preceded by an entry from this class's
            // own table.
            return strings[1] + id + strings[0] + codec + strings[2] + resolution + strings[3] + isMain + "";
        }

        /**
         * Only a one-character input is XORed here, with 121. decodeString then XORs index 0 again
         * with 82, so such a character ends up XORed with 121^82 = 43 overall.
         */
        private static char[] decodeChars(final String input) {
            final char[] chars = input.toCharArray();
            if(chars.length == 1) chars[0] = (char) (chars[0]^121);
            return chars;
        }

        /**
         * Cycles through the keys 82, 65, 46, 26 and 121 by index modulo 5, so index 6 uses 65.
         * Characters are changed in place and the result is interned.
         */
        private static String decodeString(final char[] chars) {
            char[] result = chars;
            int length = result.length;
            int index = 0;
            while (length > index) {
                char[] target = result;
                int position = index;
                int key;
                switch(index%5){
                    case 0: key = 82; break;
                    case 1: key = 65; break;
                    case 2: key = 46; break;
                    case 3: key = 26; break;
                    default: key = 121; break;
                }
                target[position] = (char) (target[position]^key);
                index++;
            }
            return new String(result).intern();
        }
    }

    /**
     * Like VideoInfoImpl, it uses its own shadowing table and decode pair, here with the keys 117,
     * 106, 28, 116 and 53.
     */
    public static final class AudioInfoImpl implements AudioInfo {
        private final String id, language, name;
        private final boolean isDefault;

        private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

        public AudioInfoImpl(final String id, final String language, final boolean isDefault, final String name) {
            this.id = id;
            this.language = language;
            this.isDefault = isDefault;
            this.name = name;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String toString() {
            // Prints id, language, name and isDefault, taking table entries 2, 0, 3 and 1 as their
            // prefixes.
            return strings[2] + id + strings[0] + language + strings[3] + name + strings[1] + isDefault + "";
        }

        @Override
        public boolean isDefault() {
            return isDefault;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Only a one-character input is XORed with 53 before the cyclic pass; other lengths pass
         * through unchanged.
         */
        private static char[] decodeChars(final String input) {
            final char[] chars = input.toCharArray();
            if(chars.length == 1) chars[0] = (char) (chars[0]^53);
            return chars;
        }

        /**
         * Key by index modulo 5: 117, 106, 28, 116, then 53; index 9 therefore uses 53.
         */
        private static String decodeString(final char[] chars) {
            char[] result = chars;
            int length = result.length;
            int index = 0;
            while (length > index) {
                char[] target = result;
                int position = index;
                int key;
                switch(index%5){
                    case 0: key = 117; break;
                    case 1: key = 106; break;
                    case 2: key = 28; break;
                    case 3: key = 116; break;
                    default: key = 53; break;
                }
                target[position] = (char) (target[position]^key);
                index++;
            }
            return new String(result).intern();
        }
    }

    /**
     * Has the same layout as AudioInfoImpl but carries a forced flag instead of a default flag,
     * with keys 116, 116, 114, 54 and 62.
     */
    public static final class SubtitlesInfoImpl implements SubtitlesInfo {
        private final String id, language, name;
        private final boolean isForced;

        private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

        public SubtitlesInfoImpl(final String id, final String language, final boolean isForced, final String name) {
            this.id = id;
            this.language = language;
            this.isForced = isForced;
            this.name = name;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String toString() {
            // Prints id, language, name and isForced, taking table entries 0, 1, 3 and 2 as their
            // prefixes.
            return strings[0] + id + strings[1] + language + strings[3] + name + strings[2] + isForced + "";
        }

        @Override
        public boolean isForced() {
            return isForced;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Only a one-character input is XORed with 62 before the cyclic pass.
         */
        private static char[] decodeChars(final String input) {
            final char[] chars = input.toCharArray();
            if(chars.length == 1) chars[0] = (char) (chars[0]^62);
            return chars;
        }

        /**
         * Key by index modulo 5: 116, 116, 114, 54, then 62; index 3 therefore uses 54.
         */
        private static String decodeString(final char[] chars) {
            char[] result = chars;
            int length = result.length;
            int index = 0;
            while (length > index) {
                char[] target = result;
                int position = index;
                int key;
                switch(index%5){
                    case 0: key = 116; break;
                    case 1: key = 116; break;
                    case 2: key = 114; break;
                    case 3: key = 54; break;
                    default: key = 62; break;
                }
                target[position] = (char) (target[position]^key);
                index++;
            }
            return new String(result).intern();
        }
    }

    /**
     * Describes one stream rendition. Its fields are read through getters, with label and id
     * reachable only through toString.
     */
    static final class StreamInfoImpl implements StreamInfo {
        private final long bitrate;
        private final String codecs, mimeType, language, id, label;

        private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

        /**
         * bitrate arrives as an int and is widened into the long field, so values above
         * Integer.MAX_VALUE cannot be passed in.
         */
        public StreamInfoImpl(final int bitrate, final String codecs, final String mimeType,
                              final String language, final String id, final String label) {
            this.bitrate = bitrate;
            this.codecs = codecs;
            this.mimeType = mimeType;
            this.language = language;
            this.id = id;
            this.label = label;
        }

        @Override
        public long getBitrate() {
            return bitrate;
        }

        @Override
        public String getCodecs() {
            return codecs;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String toString() {
            // Uses six table entries in the order 4, 3, 0, 5, 1, 2, with a quote character after
            // id and a closing brace at the end.
            return strings[4] + bitrate + strings[3] + codecs + strings[0] + mimeType + strings[5] + language + strings[1] + id + '\'' + strings[2] + label + '}';
        }

        /**
         * Only a one-character input is XORed with 96 before the cyclic pass.
         */
        private static char[] decodeChars(final String input) {
            final char[] chars = input.toCharArray();
            if(chars.length == 1) chars[0] = (char) (chars[0]^96);
            return chars;
        }

        /**
         * Key by index modulo 5: 58, 98, 87, 9, then 96; index 2 therefore uses 87.
         */
        private static String decodeString(final char[] chars) {
            char[] result = chars;
            int length = result.length;
            int index = 0;
            while (length > index) {
                char[] target = result;
                int position = index;
                int key;
                switch(index%5){
                    case 0: key = 58; break;
                    case 1: key = 98; break;
                    case 2: key = 87; break;
                    case 3: key = 9; break;
                    default: key = 96; break;
                }
                target[position] = (char) (target[position]^key);
                index++;
            }
            return new String(result).intern();
        }
    }

    static final class EncryptionInfoImpl implements EncryptionInfo {
        private final URI uri;
        private final String method;

        private static final String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

        public EncryptionInfoImpl(final URI uri, final String method) {
            this.uri = uri;
            this.method = method;
        }

        /**
         * Builds the text with a StringBuilder: table entry 1, uri, entry 0, method, then a quote
         * and a closing brace. A null uri or method appends "null".
         */
        @Override
        public String toString() {
            return new StringBuilder().append(strings[1]).append(uri).append(strings[0]).append(method).append('\'').append('}').toString();
        }

        /**
         * Only a one-character input is XORed with 110 before the cyclic pass.
         */
        private static char[] decodeChars(final String input) {
            final char[] chars = input.toCharArray();
            if(chars.length == 1) chars[0] = (char) (chars[0]^110);
            return chars;
        }

        /**
         * Key by index modulo 5: 99, 122, 116, 40, then 110; index 4 therefore uses 110.
         */
        private static String decodeString(final char[] chars) {
            char[] result = chars;
            int length = result.length;
            int index = 0;
            while (length > index) {
                char[] target = result;
                int position = index;
                int key;
                switch(index%5){
                    case 0: key = 99; break;
                    case 1: key = 122; break;
                    case 2: key = 116; break;
                    case 3: key = 40; break;
                    default: key = 110; break;
                }
                target[position] = (char) (target[position]^key);
                index++;
            }
            return new String(result).intern();
        }
    }

    @Override
    public Long getStartTime() {
        return startTime;
    }

    @Override
    public Long getEndTime() {
        return endTime;
    }

    /**
     * Combines exactly the fields equals compares, so equal elements hash alike. endTime is left
     * out of both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(duration);
        result = prime * result + (startTime == null ? 0 : startTime.hashCode());
        // Folds the long into an int by XORing its high and low halves. For number 4294967297 that
        // is 0x100000001 ^ 1 = 0x100000000, which casts to 0.
        result = prime * result + (int) (number ^ (number >>> 32));
        result = prime * result + (path == null ? 0 : path.hashCode());
        result = prime * result + (url == null ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same runtime class.
        if (getClass() != obj.getClass()) return false;
        final ElementImpl other = (ElementImpl) obj;
        if (number != other.number) return false;
        // Compares float bit patterns, so two NaN durations count as equal, while 0.0 and -0.0 do
        // not.
        if (Float.floatToIntBits(duration) != Float.floatToIntBits(other.duration)) return false;
        if (startTime == null) {
            if (other.startTime != null) return false;
        } else if (!startTime.equals(other.startTime)) return false;
        if (path == null) {
            if (other.path != null) return false;
        } else if (!path.equals(other.path)) return false;
        // A null url is equal only to another null url.
        if (url == null) return other.url == null;
        return url.equals(other.url);
    }

    @Override
    public Long getTime() {
        return timestamp;
    }

    @Override
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }


    @Override
    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public long getTimeShift() {
        return timeShift;
    }

    @Override
    public void setTimeShift(final long timeShift) {
        this.timeShift = timeShift;
    }

    /**
     * A looser match than equals: it ignores sequence number, duration and path, but compares
     * endTime. Two elements with the same url, startTime 0 and endTime 2000 but different numbers
     * are the same chunk here, yet unequal under equals.
     */
    @Override
    public boolean isSameChunk(ChunkElement chunk) {
        // without a start time only the URL identifies the chunk
        if (startTime == null) {
            return url.equals(chunk.getUrl());
        }
        // Objects.equals lets a null endTime or startTime on either side match only another null.
        return this.url.equals(chunk.getUrl()) && Objects.equals(this.endTime, chunk.getEndTime()) && Objects.equals(this.startTime, chunk.getStartTime());
    }

    @Override
    public boolean isDiscontinuity() {
        return this.discontinuity;
    }

    @Override
    public long getSequenceNumber() {
        return number;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public Long getAvailabilityEndTime() {
        return availabilityEndTime;
    }

    @Override
    public void setBandwidth(final long bandwidth) {
        this.bandwidth = bandwidth;
    }

    /**
     * Although declared last, this table is initialized during class initialization, before any
     * constructor runs, so the messages at strings[0] and strings[1] are ready for the constructor
     * checks.
     */
    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))};
    
   
    
    /**
     * Only a one-character input is XORed with 107 before the cyclic pass; the array from
     * toCharArray is otherwise returned as is.
     */
    private static char[] decodeChars(final String input) {
        final char[] chars = input.toCharArray();
        if(chars.length == 1) chars[0] = (char) (chars[0]^107);
        return chars;
    }

    /**
     * Key by index modulo 5: 'W', 'y', 'J', '=', then 'k'; index 8 therefore uses '='. Characters
     * are changed in place and the result is interned.
     */
    private static String decodeString(final char[] chars) {
        char[] result = chars;
        int length = result.length;
        int index = 0;
        while (length > index) {
            char[] target = result;
            int position = index;
            int key;
            switch(index%5){
                case 0: key = 'W'; break;
                case 1: key = 'y'; break;
                case 2: key = 'J'; break;
                case 3: key = '='; break;
                default: key = 'k'; break;
            }
            target[position] = (char) (target[position]^key);
            index++;
        }
        return new String(result).intern();
    }
}
