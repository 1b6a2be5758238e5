package com.meldedor.jmeter.plugin.videostreaming.common;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses unix timestamps given in seconds into milliseconds.
 *
 */
public final class UnixTimestampParser implements DateTimeParser {

	private static final String[] messages;

	private static final Pattern timestampPattern;
	static {
		String[] _decoded = new String[3];
		int _idx = 0;
		
		String data = "";
		int length = "".length();
		// each encoded part is preceded by its length, the first one is 3 chars long
		char partLength = '\u0003';
		int pos = -1;
		while (true) {
			pos++;
			_decoded[_idx++] = _decodeString(102, _decodeChars(data.substring(pos, Math.min(pos + partLength, data.length()))));
			if ((pos += partLength) >= length) {
				break;
			}
			partLength = data.charAt(pos);
		}

		messages = _decoded;
		timestampPattern = Pattern.compile(messages[0]);
	}

	@Override
	public Long parse(String value) {

		final int[] sharedFlags = URLModifierFactory.getSharedFlags();
		Long when = null;
		try {
			Matcher m = timestampPattern.matcher(value);
			if (m.matches()) {

				when = Long.parseLong(value) * 1000;
			} else {
				throw new IllegalArgumentException(messages[1] + value);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		if (sharedFlags != null) {

			int counter = HLSSampler.Context.getCounter();
			++counter;
			HLSSampler.Context.setCounter(counter);
		}
		return when;

	}

	@Override
	public String getName() {

		return messages[2];
	}

	private static char[] _decodeChars(String data) {
		char[] _data=data.toCharArray();if(_data.length==1){_data[0]^=2;}
		return _data;
	}

	private static String _decodeString(int key, char[] chars) {
		for(int i=0, l=chars.length;l>i;i++) {
			int i_m7=i%7;
			switch(i_m7) {
				case 0:
					i_m7=122;
					break;
				case 1:
					i_m7=16;
					break;
				case 2:
					i_m7=85;
					break;
				case 3:
					i_m7=82;
					break;
				case 4:
					i_m7=81;
					break;
				case 5:
					i_m7=32;
					break;
				default:
					i_m7=2;
			}
			chars[i]^=key^i_m7;
			
		}
		return new String(chars).intern();
	}
}
