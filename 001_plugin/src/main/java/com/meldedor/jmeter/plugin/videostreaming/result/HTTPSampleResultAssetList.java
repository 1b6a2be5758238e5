/*
 * Marks an HTTP sample result as an asset-list result and puts a fixed string from a static
 * message table in front of each response message set through setResponseMessage. The table is
 * filled once at class load, and its second entry is published as a public prefix constant.
 */
package com.meldedor.jmeter.plugin.videostreaming.result;

import com.meldedor.jmeter.plugin.hls.common.SampleResultMarker;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

public class HTTPSampleResultAssetList extends HTTPSampleResult implements SampleResultMarker {
	private static final String[] messages;

	static {

		String[] _decoded = new String[2];
		int _idx = 0;
		
		String data = "";
		int length = "".length();
		// each encoded part is preceded by its length, the first one is 9 chars long
		char partLength = '\t';
		int pos = -1;
		while (true) {
			pos++;
			_decoded[_idx++] = _decodeString(63, _decodeChars(data.substring(pos, Math.min(pos + partLength, data.length()))));
			if ((pos += partLength) >= length) {
				break;
			}
			partLength = data.charAt(pos);
		}

		messages = _decoded;
		// The final static constant must be assigned exactly once during class initialization, so
		// it is set here, after the table is filled.
		ULP_ASSET_LIST_RESPONSE_MESSAGE_PREFIX = messages[1];
	}

	public static final String ULP_ASSET_LIST_RESPONSE_MESSAGE_PREFIX;

	private static final long serialVersionUID = -8853871344377763511L;

	@Override
	public void setResponseMessage(String message) {
		super.setResponseMessage(messages[0] + message);
	}

	/**
	 * Only a one-character part gets this extra XOR with 127; longer parts pass through unchanged.
	 */
	private static char[] _decodeChars(String data) {
		char[] _data=data.toCharArray();if(_data.length==1){_data[0]^=127;}
		return _data;
	}

	private static String _decodeString(int key, char[] chars) {
		for(int i=0, l=chars.length;l>i;i++) {
			// The mask for each character comes from its index modulo 7, so the pattern repeats
			// every seven characters.
			int i_m7=i%7;
			switch(i_m7) {
				case 0:
					i_m7=53;
					break;
				case 1:
					i_m7=93;
					break;
				case 2:
					i_m7=5;
					break;
				case 3:
					i_m7=20;
					break;
				case 4:
					i_m7=105;
					break;
				case 5:
					i_m7=75;
					break;
				default:
					i_m7=127;
			}
			chars[i]^=key^i_m7;
			
		}
		return new String(chars).intern();
	}
}
