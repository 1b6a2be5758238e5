/*
 * Chooses which SampleResultNotifier receives sub-sample results. The static block reads a boolean
 * JMeter property once, with a default of false; its name is rebuilt by toXorChars and
 * decodeString. When the property is true, create returns the shared CountingSampleResultNotifier
 * instance; otherwise it returns a new VideoStreamingListenerNotifier bound to the given context.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.util.JMeterUtils;

public final class SampleResultNotifierFactory {

    /**
     * Set during class initialisation, so changing the property later in a run does not change
     * what create returns.
     */
    private static final boolean countingEnabled;

    static {
        countingEnabled = JMeterUtils.getPropDefault(
                decodeString(127, toXorChars("")),
                false);
    }

    /**
     * Only static members are used, and the private constructor prevents instantiation.
     */
    private SampleResultNotifierFactory() {
    }

    public static SampleResultNotifier create(JMeterContext context, VideoStreamingSampleResult subSampleResult) {
        // Neither branch uses the subSampleResult argument.
        return countingEnabled ? CountingSampleResultNotifier.getInstance() : new VideoStreamingListenerNotifier(context);
    }

    // Single-character values get an extra XOR before decoding
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x14;
        }
        return chars;
    }

    // XORs each character with the seed and a key that repeats every 7 positions
    private static String decodeString(int seed, char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int xorValue;
            switch (i % 7) {
                case 0:
                    xorValue = 83;
                    break;
                case 1:
                    xorValue = 11;
                    break;
                case 2:
                    xorValue = 74;
                    break;
                case 3:
                    xorValue = 89;
                    break;
                case 4:
                    xorValue = 54;
                    break;
                case 5:
                    xorValue = 12;
                    break;
                default:
                    xorValue = 20;
                    break;
            }
            // The seed is folded into each position's key, so with seed 127, position 0 uses 127 ^
            // 83 = 44.
            chars[i] = (char) (chars[i] ^ (seed ^ xorValue));
            i++;
        }
        // Interning makes equal decoded names share one String instance.
        return new String(chars).intern();
    }
}
