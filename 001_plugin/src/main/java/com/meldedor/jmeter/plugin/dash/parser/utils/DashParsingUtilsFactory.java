/*
 * Picks the DashParsingUtils strategy for a representation. A forced type equal to the decoded
 * no-op name always yields NoopDashParsingUtils; otherwise the choice follows the representation's
 * segment index type and whether the shared settings array is set.
 */
package com.meldedor.jmeter.plugin.dash.parser.utils;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.DashSegmentIndexType;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Representation;

public class DashParsingUtilsFactory {

    /**
     * Decoded once at class load with the same per-char XOR scheme as the other DASH classes, each
     * of which uses its own key and masks.
     */
    private final static String noopType = decodeString(17, toXorChars(""));

    public static DashParsingUtils create(Representation representation, final String forcedType) {
                String[] settings = DashParsingUtils.getSettings();
        // Called on the constant, so a null forcedType falls through to the index type check.
        if (noopType.equals(forcedType)) {
            return new NoopDashParsingUtils();
        }
        // The representation and its index must be non-null here.
        DashSegmentIndexType indexType = representation.getIndex().getDashSegmentIndexType();

        boolean typeMatches = DashSegmentIndexType.SEGMENT_TEMPLATE.equals(indexType);
        // While settings is set, SEGMENT_TEMPLATE gives the template strategy, SEGMENT_TIMELINE
        // gives the timeline strategy, and any other type gives the no-op one.
        if (null != settings) {
            if (typeMatches) {
                return new SegmentTemplateDashParsingUtils();
            }
            typeMatches = DashSegmentIndexType.SEGMENT_TIMELINE.equals(indexType);
        }


        return typeMatches
                ? new SegmentTimelineDashParsingUtils()
                : new NoopDashParsingUtils();
    }
	private static char[] toXorChars(String xorHelper){
		char[] xorHelperArray = xorHelper.toCharArray();
		if(xorHelperArray.length==1){
			xorHelperArray[0]^=0x19;
		}
		return xorHelperArray;
	}

	private static String decodeString(int key,char[] xorHelperArray){
		for (int i = 0; i < xorHelperArray.length; i++) {
			int mask;
			switch(i%7){
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 44;
					break;
				case 2:
					mask = 55;
					break;
				case 3:
					mask = 122;
					break;
				case 4:
					mask = 98;
					break;
				case 5:
					mask = 47;
					break;
				default:
					mask = 25;
					break;
			}
			xorHelperArray[i] = (char) (xorHelperArray[i] ^ (key ^ mask));
		}
		return new String(xorHelperArray).intern();
	}
}
