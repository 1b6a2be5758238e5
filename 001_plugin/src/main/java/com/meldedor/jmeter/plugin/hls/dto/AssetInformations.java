/*
 * Holds one asset entry read by Jackson, mapping the JSON keys "URI" and "DURATION" onto two
 * private strings that are exposed only through getters. toString joins those values with two
 * static labels. The labels are built once, at class load, by walking a packed string in which
 * each part is followed by a char giving the length of the next part. Each part is passed through
 * prepareChars and then decodeString with the fixed key 109.
 */
package com.meldedor.jmeter.plugin.hls.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AssetInformations {
	@JsonProperty("URI")
	private String uri;
	@JsonProperty("DURATION")
	private String duration;
	/**
	 * Filled once by the static initializer; toString reads entries 0 and 1.
	 */
	private static final String[] labels;
	
	public String getUri() {
		return uri;
	}
	public String getDuration() {
		return duration;
	}
	@Override
	public String toString() {
		return labels[0] + uri +
				labels[1] + duration + "";
	}
	static {
		String[] decoded = new String[2];
		int index = 0;
		String encoded = "";
		int length = "".length();
		char partLength = '\u0017';
		int offset = -1;
		// Each encoded part is followed by the length of the next one
		while (true) {
			// offset starts at -1, so the first part is read from index 0, and each later part
			// starts just after its length char.
			offset++;
			String part = decodeString(109, prepareChars(encoded.substring(offset, Math.min(offset + partLength, encoded.length()))));
			decoded[index++] = part;
			// The loop stops once offset reaches the packed length; otherwise the char at offset
			// gives the length of the next part.
			if ((offset += partLength) >= length) {
				break;
			}
			partLength = encoded.charAt(offset);
		}
		labels = decoded;
	}
  
 	/**
 	 * Only a single-char part gets this extra XOR with 117; longer parts pass through unchanged.
 	 */
 	private static char[] prepareChars(String target) {
		char[] arr = target.toCharArray();
		if (arr.length == 1) {
			arr[0] = (char) (arr[0] ^ 117);
		}
		return arr;
	}

	/**
	 * Rewrites arr in place by XORing each char with key combined with one of seven constants,
	 * picked by position mod 7 (for example, i = 8 gives 8 % 7 = 1, so key ^ 77), then returns the
	 * interned result.
	 */
	private static String decodeString(int key, char[] arr) {
		for (int i = 0; i < arr.length; i++) {
			switch (i % 7) {
			case 0: arr[i] = (char) (arr[i] ^ (key ^ 32)); break;
      case 1: arr[i] = (char) (arr[i] ^ (key ^ 77)); break;
      case 2: arr[i] = (char) (arr[i] ^ (key ^ 43)); break;
      case 3: arr[i] = (char) (arr[i] ^ (key ^ 73)); break;
      case 4: arr[i] = (char) (arr[i] ^ (key ^ 78)); break;
      case 5: arr[i] = (char) (arr[i] ^ (key ^ 73)); break;
			default:
				arr[i] = (char) (arr[i] ^ (key ^ 117));
			}
		}
    String result = String.valueOf(arr);
		return result.intern();
	}
}
