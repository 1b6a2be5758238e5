/*
 * Holds whether a chunk is waiting, its wait time in seconds and whether it resumed, and renders
 * them as text with labels decoded at class load. A static array of sampler contexts is shared by
 * all instances and cleared at load; toString raises the shared HLSSampler.Context counter by one
 * each time that array is non-null.
 */
package com.meldedor.jmeter.plugin.hls.chunkdownloader.dto;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

public class ChunkInformationsForWaiting {
	private static final String[] labels;
	// decodes the packed label table
	static {
		String[] values = new String[3];
		int k = 0;
		setContexts(null);
		String value = "";
		int n = value.length();
		char partLength = 'Y';
		int i = -1;
		// Same split-and-unmask scheme as in the DASH parsing utilities, here with key 50.
		while (true) {
			i++;
			values[k++] = decode(50, toChars(value.substring(i, Math.min(i + partLength, value.length()))));
			if ((i += partLength) >= n) {
				break;
			}
			partLength = value.charAt(i);
		}
		labels = values;
	}

	private boolean	waiting;
	/**
	 * Boxed, so the text shows null while no value is set.
	 */
	private Float	waitSeconds;
	private boolean resumed;

	private static HLSSampler.Context[] contexts;

	@Override
	public String toString(){ 
		HLSSampler.Context[] contextArray = getContexts();
		// Labels 0, 1 and 2 come before waiting, waitSeconds and resumed, in that order.
		String result = labels[0]+waiting+labels[1]+waitSeconds+labels[2]+resumed+"";
		if (contextArray!=null)
			HLSSampler.Context.setCounter(HLSSampler.Context.getCounter()+1);
		return result;

	}

	public static void setContexts(HLSSampler.Context[] contexts) {
		ChunkInformationsForWaiting.contexts = contexts;
	}

	public static HLSSampler.Context[] getContexts() {
		return contexts;
	}

	/**
	 * Single-char parts get an extra XOR with 0xa before decode.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xa;
		}
		return chars;
	}

	/**
	 * XORs each char with key ^ a position-cycled mask over seven values and interns the result.
	 */
	private static String decode(int key, char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 67;
					break;
				case 1:
					mask = 55;
					break;
				case 2:
					mask = 103;
					break;
				case 3:
					mask = 5;
					break;
				case 4:
					mask = 57;
					break;
				case 5:
					mask = 73;
					break;
				default:
					mask = 10;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
}
