/*
 * Picks the URLModifier for requests. A JMeter boolean property, read once at class load with a
 * default of false, selects the shared NoCacheParameterUrlModifier when true and the shared
 * NoopUrlModifier otherwise. The class also holds the static sharedFlags array that
 * NoCacheParameterUrlModifier checks before changing a URL. The static block replaces that array
 * only when it is already non-null, so it stays null unless setSharedFlags is called.
 */
package com.meldedor.jmeter.plugin.videostreaming.common;

import org.apache.jmeter.util.JMeterUtils;

public class URLModifierFactory {

	private static final boolean noCacheEnabled;

    /**
     * While this is null, the cache-busting modifier edits URLs; any non-null array changes its
     * behaviour.
     */
    private static int[] sharedFlags;

    static {
        if(getSharedFlags()!= null){
            setSharedFlags(new int[1]);
        }

		// Read only once, so changing the property later does not switch the modifier.
		noCacheEnabled = JMeterUtils.getPropDefault(
                decodeString(116, toXorChars("")),
                false);
	}
	
	public static URLModifier getModifier() {
		// Both branches return shared single instances, so callers do not get a new modifier per
		// call.
		return noCacheEnabled ? NoCacheParameterUrlModifier.getInstance() : NoopUrlModifier.getInstance();
	}

    public static void setSharedFlags(int[] sharedFlags) {
        URLModifierFactory.sharedFlags = sharedFlags;
    }

    public static int[] getSharedFlags() {
        return sharedFlags;
    }

    // Single-character values get an extra XOR before decoding
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3f;
        }
        return chars;
    }

    // XORs each character with the seed and a key that repeats every 7 positions
    private static String decodeString(int decodeKey, char[] decodeChars) {
        int i = 0;
        while (i < decodeChars.length) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 73;
                    break;
                case 4:
                    key = 70;
                    break;
                case 5:
                    key = 9;
                    break;
                default:
                    key = 63;
                    break;
            }
            // With seed 116, position 0 uses 116 ^ 110 = 26.
            decodeChars[i] = (char) (decodeChars[i] ^ (decodeKey ^ key));
            i++;
        }
        return new String(decodeChars).intern();
    }
}
