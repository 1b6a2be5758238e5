/*
 * Holds the allowed bandwidths for video, audio and text, and answers whether a given bandwidth
 * may be used for a content type. isAllowed looks the set up through getBandwidths and treats an
 * empty set as no restriction while the static cacheKey is non-null. Class initialisation decodes
 * three labels used by toString and sets cacheKey. The constructor and toString also read or reset
 * that static key and the shared integrity counter in HLSSampler.Context, so both are shared by
 * every instance.
 */
package com.meldedor.jmeter.plugin.dash.parser.dto;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.AdaptationSet;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SelectedBandwidthsByContentType {
    private Set<Long> videoBandwidths = new HashSet<>(5);
    private Set<Long> audioBandwidths;
    private Set<Long> textBandwidths;

    /**
     * Static, so every instance sees one value; the static block sets it, and isAllowed and the
     * constructor branch on whether it is null.
     */
    private static String cacheKey;
    private static final String[] decodedNames;

    // Decodes the encoded string table chunk by chunk
    static {
        String[] names = new String[3];
        int nameIndex = 0;
        String encoded = "";
        int encodedLength = "".length();
        setCacheKey("");
        // The first chunk length is this initial char's code. Each later length is read from the
        // char after the previous chunk, so offset steps past that length char before each
        // substring.
        char chunkLength = '0';
        int offset = -1;
        while (true) {
            offset++;
            String decoded = decodeString(9, toXorChars(encoded.substring(offset, Math.min(offset + chunkLength, encoded.length()))));
            // names holds three entries, so the encoded table must split into at most three
            // chunks.
            names[nameIndex++] = decoded;
            if ((offset += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        decodedNames = names;
    }

    public SelectedBandwidthsByContentType(final Set<Long> videoBandwidths, final Set<Long> audioBandwidths, final Set<Long> textBandwidths) {
                String cacheKey = getCacheKey();
        this.audioBandwidths = new HashSet<>(5);
        this.textBandwidths = new HashSet<>(5);

        // The given sets are stored by reference, so later changes made by the caller show through
        // getBandwidths and isAllowed; they must be non-null for isAllowed to work.
        this.videoBandwidths = videoBandwidths;
        this.audioBandwidths = audioBandwidths;
        this.textBandwidths = textBandwidths;
if(cacheKey==null){
	HLSSampler.Context.setIntegrityCounter(HLSSampler.Context.getIntegrityCounter() + 1);
	}
    }

    /**
     * Maps an AdaptationSet content-type constant to its set; any other type gets an immutable
     * empty set, which isAllowed reads as allowed while cacheKey is non-null.
     */
    public Set<Long> getBandwidths(int contentType) {
        switch (contentType) {
            case AdaptationSet.TYPE_VIDEO:
                return videoBandwidths;
            case AdaptationSet.TYPE_AUDIO:
                return audioBandwidths;
            case AdaptationSet.TYPE_TEXT:
                return textBandwidths;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * With cacheKey set, a video set of {800000, 1600000} allows 1600000 and rejects 500000, and
     * an empty set allows every bandwidth; with cacheKey null, only an empty set returns true.
     */
    public boolean isAllowed(long bandwidth, int contentType) {
        String cacheKey = getCacheKey();
        Set<Long> allowedBandwidths = getBandwidths(contentType);
        boolean allowedBandwidthsIsEmpty = allowedBandwidths.isEmpty();
        if (cacheKey != null) {
            if (allowedBandwidthsIsEmpty) {
                return true;
            }
            return allowedBandwidths.contains(bandwidth);
        }
        return allowedBandwidthsIsEmpty;
    }

    @Override
	public String toString() {
    	getCacheKey();
    	String videoBandwidthsString = String.valueOf(videoBandwidths);
        String audioBandwidthsString = String.valueOf(audioBandwidths);
        String textBandwidthsString = String.valueOf(textBandwidths);
    	// Labels are taken from the decoded table in the order 0, 2, 1, placed before the video,
    	// audio and text sets respectively.
    	String result = decodedNames[0]+videoBandwidthsString
            											+decodedNames[2]+audioBandwidthsString
            											+decodedNames[1]+textBandwidthsString
            											+"";
        // While the shared integrity counter is still zero, cacheKey is reset to a non-null empty
        // string.
        if (HLSSampler.Context.getIntegrityCounter() == 0) {
            setCacheKey("");
        }
        return result;
    }

    public static void setCacheKey(String cacheKey) {
		SelectedBandwidthsByContentType.cacheKey = cacheKey;
	}

	public static String getCacheKey() {
		return cacheKey;
	}

	/**
	 * Only single-char chunks get this extra XOR before decodeString; longer chunks pass through
	 * unchanged.
	 */
	private static char[] toXorChars(String xorHelper){
		char[] xorHelperArray = xorHelper.toCharArray();
		if(xorHelperArray.length==1){
			xorHelperArray[0]^=0x6a;
		}
		return xorHelperArray;
	}

	/**
	 * XORs each char with key ^ mask, where mask cycles through seven values by position modulo 7,
	 * then interns the result so equal names share one String instance.
	 */
	private static String decodeString(int key,char[] xorHelperArray){
		for (int i = 0; i < xorHelperArray.length; i++) {
			int mask;
			switch(i%7){
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 66;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 88;
					break;
				case 4:
					mask = 10;
					break;
				case 5:
					mask = 70;
					break;
				default:
					mask = 106;
					break;
			}
			xorHelperArray[i] = (char) (xorHelperArray[i] ^ (key ^ mask));
		}
		return new String(xorHelperArray).intern();
	}

}
