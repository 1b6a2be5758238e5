/*
 * Decides whether a date-range interstitial event backed by an asset list still counts as valid
 * for a sampler context. checkValidity uses the context check first; when no control flags are
 * returned, an event starting before the window start is accepted only if that window is
 * non-empty. The static initializer rebuilds the log message texts and then creates the logger, so
 * both exist before any check runs.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetListInterstitialValidityChecker implements InterstitialValidityChecker {
	private static final Logger log;

	/*
	 * (non-Javadoc)
	 * @see com.meldedor.jmeter.plugin.hls.parser.InterstitialValidityChecker#checkValidity(com.meldedor.jmeter.plugin.hls.sampler.HLSSampler.Context, com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent,
	 * java.lang.Long, long)
	 */
	@Override
	public boolean checkValidity(HLSSampler.Context context, DateRangeInterstitialEvent eventRange, Long absoluteStartTime, long absoluteEndTime) {
		String[] flags = LLFunctionalitySupport.getControlFlags();
		boolean alwaysValid = isValidInContext(context, eventRange);
		// When control flags exist, the context check alone decides the result, even when it
		// returns false.
		if (flags != null) {
			return alwaysValid;
		}
		if (alwaysValid) {
			return true;
		}
		// Example: an event starting at 100 with a window of 200..150 gives false, and with a
		// window of 200..300 gives true. Events starting at or after the window start pass.
		if (eventRange.getStartTime() < absoluteStartTime) {
			if (absoluteStartTime < absoluteEndTime) {
				log.debug(messages[1], new Object[] {eventRange.getId(), eventRange.getStartTime(), absoluteStartTime, absoluteEndTime});
				return true;
			}
			log.debug(messages[0], new Object[] {eventRange.getId(), eventRange.getStartTime(), absoluteStartTime});
			return false;
		}

		return true;
	}

	private static final String messages[];

	static
	{
		String[] arr = new String[3];
		int counter = 0;
		String dataString = "";
		int s = dataString.length();
		int len = 'N';
		int start = -1;
		// Each pass decodes one chunk into the next slot of arr, which holds at most three chunks.
		do
		{
			String substring = dataString.substring(++start, Math.min(start + len, dataString.length()));
			char[] ch = toKeyedChars(substring);
			String data = decodeString(ch, 44);
			arr[counter++] = data;
			start += len;
			if (start < s)
			{
				// each following chunk is prefixed by its length
				len = dataString.charAt(start);
			}
		} while (start < s);
		messages = arr;
		log = LoggerFactory.getLogger(AssetListInterstitialValidityChecker.class);
	}
	/**
	 * Only single-character chunks get an extra XOR here; longer chunks are returned unchanged.
	 */
	private static char[] toKeyedChars(String str)
	{
		char[] ret = str.toCharArray();
        if(ret.length == 1)
			ret[0] = (char) (ret[0] ^ 0x2a);
		return ret;
	}

	private static String decodeString(char[] ch, int i)
	{
		// The key resets to i for every character and is then XORed with one of seven constants,
		// chosen by the position modulo 7.
		for (int c = 0, l = ch.length, k=i;;k=i)
		{
			if (l <= c)
			{
				break;
			}
			
			switch (c % 7)
			{
			case 1:
				k = k ^ 49;
				break;
			case 2:
				k = k ^ 24;
				break;
			case 3:
				k = k ^ 8;
				break;
			    case 4:
				k = k ^ 98;
				break;
			    case 5:
				k = k ^ 25;
				break;
			    case 6:
				k = k ^ 42;
				break;
			    case 0:
				k = k ^ 9;
				break;
			}
			ch[c] = (char) (ch[c] ^ k);
			c++;
		}
		String str = new String(ch);
        return str.intern();
	}
}
