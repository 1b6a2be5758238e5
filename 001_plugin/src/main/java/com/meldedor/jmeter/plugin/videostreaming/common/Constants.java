/*
 * Defines shared video-streaming constants: an undefined marker of -1, the number of chunk types,
 * and the audio, video and subtitle init-segment names. It also holds a set of init-segment names,
 * a zero init-segment duration and two cue start-date bounds. At class load, two table-walking
 * loops fill a six-slot array through toXorChars and decodeString. The string fields then take
 * entries from that array by index.
 */
package com.meldedor.jmeter.plugin.videostreaming.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Constants {
    /**
     * Only its length is used, which makes NUMBER_OF_CHUNK_TYPES equal to 3.
     */
    private static final int[] chunkTypes;
    public static final long UNDEFINED = -1;
    public static final int NUMBER_OF_CHUNK_TYPES;
    public static final String INIT_SEGMENT_AUDIO;
    public static final String INIT_SEGMENT_VIDEO;
    public static final String INIT_SEGMENT_SUBTITLES;
    public static final Set<String> INIT_SEGMENT_NAMES;
    public static final float INIT_SEGMENT_DURATION = 0;
    public static final long CUE_PRE_START_DATE = 0l;
    /**
     * Together with CUE_PRE_START_DATE of 0, this gives the bounds 0 and Long.MAX_VALUE; this one
     * is boxed.
     */
    public static final Long CUE_POST_START_DATE;

    static {
        // Decodes two encoded tables; each entry is preceded by its length,
        // the length of the first entry of a table is given separately
        String[] strings = new String[6];
        int count = 0;
        String table = "";
        int tableLength = "".length();
        char partLength = '\u0012';
        int index = -1;
        // Each pass skips the length character at index, takes up to partLength characters, then
        // moves index to the next length character. For a 30-character table with a first length
        // of 18, the part is 0..17, index 18 holds the next length, and the next part starts at
        // 19.
        while (true) {
            index++;
            String part = table.substring(index, Math.min(index + partLength, table.length()));
            strings[count++] = decodeString(22, toXorChars(part));
            index += partLength;
            // The check comes after the decode, so each table gives at least one entry.
            if (index >= tableLength) {
                break;
            }
            partLength = table.charAt(index);
        }

        table = "";
        tableLength = "".length();
        partLength = '\u0012';
        index = -1;
        while (true) {
            index++;
            String part = table.substring(index, Math.min(index + partLength, table.length()));
            strings[count++] = decodeString(121, toXorChars(part));
            index += partLength;
            if (index >= tableLength) {
                break;
            }
            partLength = table.charAt(index);
        }

        // The array order differs from the field order: audio is entry 0, video is 4, subtitles is
        // 5, and the name set takes entries 1 to 3.
        INIT_SEGMENT_AUDIO = strings[0];
        INIT_SEGMENT_SUBTITLES = strings[5];
        INIT_SEGMENT_VIDEO = strings[4];
        chunkTypes = new int[]{0, 1, 2};
        NUMBER_OF_CHUNK_TYPES = chunkTypes.length;
        // A HashSet drops duplicates, so the set can hold fewer than three names.
        INIT_SEGMENT_NAMES = new HashSet<>(Arrays.asList(strings[3], strings[2], strings[1]));
        CUE_POST_START_DATE = Long.MAX_VALUE;
    }

    // Single-character values get an extra XOR before decoding
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x15;
        }
        return chars;
    }

    // XORs each character with the seed and a key that repeats every 7 positions
    private static String decodeString(int seed, char[] chars) {
        // With seed 22, position 0 uses 22 ^ 111 = 121.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 22;
                    break;
                case 4:
                    key = 39;
                    break;
                case 5:
                    key = 125;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (seed ^ key));
        }
        return new String(chars).intern();
    }
}
