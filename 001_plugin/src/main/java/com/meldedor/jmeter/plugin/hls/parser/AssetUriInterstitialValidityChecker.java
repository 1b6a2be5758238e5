/*
 * Decides whether an interstitial without an asset list may be scheduled. The context check
 * decides alone unless the enabled flag from LLFunctionalitySupport is set. With the flag set, a
 * failed check still passes when the event starts no earlier than the session date. A static
 * initializer unpacks a string table through toChars and decode, and its first entry is the
 * pattern for the debug log written on rejection.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetUriInterstitialValidityChecker implements InterstitialValidityChecker {
    private static final Logger logger;
    private static final String[] decodedStrings;

    // Unpacks the encoded string table: each chunk is prefixed by its length
    static {
        String[] decoded = new String[2];
        int index = 0;
        String packed = "";
        int length = ""
                .length();
        char chunkLength = 'N';
        int offset = -1;
        while (true) {
            // Offset starts at -1, so this increment lands on 0 for the first chunk and afterwards
            // skips the length character that follows each chunk.
            offset++;
            String value = decode(93, toChars(packed.substring(offset, Math.min(offset + chunkLength, packed.length()))));
            decoded[index++] = value;
            if ((offset += chunkLength) >= length) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        decodedStrings = decoded;
        logger = LoggerFactory.getLogger(AssetUriInterstitialValidityChecker.class);
    }

    @Override
    public boolean checkValidity(HLSSampler.Context context, DateRangeInterstitialEvent dateRangeInterstitialEvent, Long sessionDate, long eventStartTimeAdjusted) {
        int enabledFlag = LLFunctionalitySupport.getEnabledFlag();
        int result = this.isValidInContext(context, dateRangeInterstitialEvent) ? 1 : 0;
        if(enabledFlag != 0) {
            if(result != 0) {
                return true;
            }

            long startSeconds = dateRangeInterstitialEvent.getStartSeconds();
            long current = sessionDate;
            // Three-way comparison: for start 100 and session 120 the result is -1 and the event
            // is rejected, while for 120 and 120 it is 0 and accepted. A null sessionDate throws
            // NullPointerException when unboxed here.
            result = startSeconds < current ? -1 : (startSeconds == current ? 0 : 1);
        }

        if(enabledFlag != 0) {
            if(result < 0) {
                AssetUriInterstitialValidityChecker.logger.debug(decodedStrings[0], new Object[]{dateRangeInterstitialEvent.getId(), Long.valueOf(dateRangeInterstitialEvent.getStartSeconds()), sessionDate});
                return false;
            }

            result = 1;
        }

        return result != 0;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 77;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 2;
                    break;
                case 4:
                    mask = 42;
                    break;
                case 5:
                    mask = 111;
                    break;
                default:
                    mask = 2;
                    break;
            }
            // Each character is XORed with the key combined with a mask picked by its position
            // modulo 7, so applying the same call again restores the input.
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
