/*
 * Wraps the list of asset entries that Jackson reads from the JSON key "ASSETS". toString prefixes
 * the list's text with a static label that is built once from prepareChars and decodeString.
 */
package com.meldedor.jmeter.plugin.hls.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Assets {
	@JsonProperty("ASSETS")
	private List<AssetInformations> assets;
	private static final String label = decodeString(54, prepareChars(""));

	public List<AssetInformations> getAssets() {
		return assets;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when no list was set.
		return label + String.valueOf(assets) + "";
	}

	/**
	 * A single-char input gets an extra XOR with 103; longer inputs pass through as is.
	 */
	private static char[] prepareChars(String target) {
		char[] arr = target.toCharArray();
		if (arr.length == 1) {
			arr[0] = (char) (arr[0] ^ 103);
		}
		return arr;
	}

	/**
	 * Uses the same position-mod-7 scheme as its sibling class but with its own constants; for
	 * example, i = 2 XORs with 54 ^ 38 when called with key 54.
	 */
	private static String decodeString(int key, char[] arr) {
		for (int i = 0; i < arr.length; i++) {
			switch (i % 7) {
			case 0: arr[i] = (char) (arr[i] ^ (key ^ 84)); break;
			case 1: arr[i] = (char) (arr[i] ^ (key ^ 123)); break;
			case 2: arr[i] = (char) (arr[i] ^ (key ^ 38)); break;
			case 3: arr[i] = (char) (arr[i] ^ (key ^ 86)); break;
			case 4: arr[i] = (char) (arr[i] ^ (key ^ 86)); break;
			case 5: arr[i] = (char) (arr[i] ^ (key ^ 36)); break;
			default:
				arr[i] = (char) (arr[i] ^ (key ^ 103));
			}
		}
		String result = String.valueOf(arr);
		return result.intern();
	}
}
