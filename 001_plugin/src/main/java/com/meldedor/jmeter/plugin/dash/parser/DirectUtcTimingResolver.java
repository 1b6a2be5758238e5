/*
 * Computes the offset between a server clock and the local clock from a UTC timing element whose
 * value already holds the time, so the context and client parameters go unused. resolveTimeOffset
 * parses the element value and subtracts the current time from the inherited getCurrentTime. It
 * logs both the raw and parsed values, and any failure is logged and reduced to an offset of 0.
 * The two log formats are built once, at class load, by passing each entry through decodeChars and
 * then decodeString.
 */
package com.meldedor.jmeter.plugin.dash.parser;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.UtcTimingElement;
import com.meldedor.jmeter.plugin.hls.dep.exo2.util.Util;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectUtcTimingResolver extends AbstractUtcTimingResolver
{
    private static final Logger LOG = LoggerFactory.getLogger(DirectUtcTimingResolver.class);
    
    /**
     * Index 1 is the debug format, which takes the raw value and the parsed time. Index 0 is the
     * error format, which takes the raw value and the exception message, and the exception is
     * passed last so its stack trace is logged.
     */
    private static final String[] messages = {
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))};
    
    
    @Override
    public long resolveTimeOffset(final HLSSampler.Context ctx, final HttpWebClient client,
                                  final UtcTimingElement utcTimingInfo) {
        try {
            final long serverTime = Util.parseXsDateTime(utcTimingInfo.value);
            LOG.debug(messages[1], utcTimingInfo.value, serverTime);
            // A positive result means the server is ahead: a parsed time of 10000 against a
            // current time of 9000 returns 1000.
            return serverTime - getCurrentTime();
        } catch (final Exception e) {
            LOG.error(messages[0], utcTimingInfo.value, e.getMessage(), e);
        }
        // A failed parse yields 0, leaving the local clock uncorrected by this resolver.
        return 0;
    }
    
    
    
    /**
     * Only a one-character input is changed here, XORed with 127. Any other length comes back as
     * the array from toCharArray unchanged.
     */
    private static char[] decodeChars(final String input) {
        final char[] chars = input.toCharArray();
        if(chars.length == 1) chars[0] = (char) (chars[0]^127);
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so index 7 uses the
     * key for case 2. The result is interned.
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
                case 0: key = 'V'; break;
                case 1: key = '!'; break;
                case 2: key = '*'; break;
                case 3: key = '!'; break;
                default: key = '\u007f'; break;
            }
            target[position] = (char) (target[position]^key);
            index++;
        }
        return new String(result).intern();
    }
}
