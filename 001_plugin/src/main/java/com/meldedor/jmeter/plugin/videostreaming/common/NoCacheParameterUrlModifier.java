/*
 * Adds and removes a cache-busting query parameter on URLs. The static block rebuilds five message
 * strings from two encoded tables, then creates the logger and the shared instance. addCacheBuster
 * appends a marker, the current time in milliseconds and the JMeter thread name with whitespace
 * removed, unless the URL already carries the marker. stripCacheBuster removes the parameter
 * through removeParameter and keeps the base and fragment. Both methods check
 * URLModifierFactory.getSharedFlags, and both return the input URL if anything throws.
 */
package com.meldedor.jmeter.plugin.videostreaming.common;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.threads.JMeterContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoCacheParameterUrlModifier implements URLModifier{

	private static final Logger logger;
	private static final NoCacheParameterUrlModifier INSTANCE;
	public static final String SEPARATOR = "";

	/**
	 * Index 1 is the text put before the timestamp, 2 the warning format, 3 the marker that
	 * hasCacheBuster looks for, and 4 the parameter that stripCacheBuster removes.
	 */
	private static final String[] messages;

	static {
		// Decodes two encoded tables; each entry is preceded by its length,
		// the length of the first entry of a table is given separately
		String[] strings = new String[5];
		int count = 0;
		String table = "";
		int tableLength = "".length();
		char partLength = '\t';
		int index = -1;
		while (true) {
			index++;
			String part = table.substring(index, Math.min(index + partLength, table.length()));
			strings[count++] = decodeString(99, toXorChars(part));
			index += partLength;
			if (index >= tableLength) {
				break;
			}
			partLength = table.charAt(index);
		}

		table = "";
		tableLength = "".length();
		partLength = '\b';
		index = -1;
		while (true) {
			index++;
			String part = table.substring(index, Math.min(index + partLength, table.length()));
			strings[count++] = decodeString(98, toXorChars(part));
			index += partLength;
			if (index >= tableLength) {
				break;
			}
			partLength = table.charAt(index);
		}

		// Assigned before INSTANCE, so the messages exist by the time the shared instance can be
		// used.
		messages = strings;
		logger = LoggerFactory.getLogger(NoCacheParameterUrlModifier.class);
		INSTANCE = new NoCacheParameterUrlModifier();
	}

	public static NoCacheParameterUrlModifier getInstance() {
		return INSTANCE;
	}
	
	NoCacheParameterUrlModifier() {
	}
	   
	@Override
	public URL addCacheBuster(URL url) {
		int [] sharedFlags = URLModifierFactory.getSharedFlags();
		try {
			String urlText = url.toString();
			// A non-null shared flag array means the URL is returned unchanged.
			if (sharedFlags != null){
				return url;	
			}
			if (hasCacheBuster(urlText)) {
				logger.warn(messages[2], urlText);
				return url;
			}

			// Fails with an exception when there is no current JMeter thread; the catch below then
			// returns the original URL.
			String threadName = StringUtils.deleteWhitespace(JMeterContextService.getContext().getThread().getThreadName());

			long timestamp = System.currentTimeMillis();
			// Joins the original text, SEPARATOR when the contains check passes, messages[1], the
			// millisecond timestamp, SEPARATOR and the thread name.
			String newUrl = urlText + (urlText.contains("") ? SEPARATOR : "") + messages[1] + timestamp + SEPARATOR + threadName;

			// A MalformedURLException from this constructor is caught below, and the input URL is
			// returned.
			return new URL(newUrl);

		} catch (Exception ex) {
			return url;
		}
	}

	private boolean hasCacheBuster(String url) {
		return url.contains(messages[3]);
	}

	@Override
	public URL stripCacheBuster(URL url) {
		int [] sharedFlags = URLModifierFactory.getSharedFlags();
		String urlText = url.toString();
		
		try {
			// Without shared flags, a URL lacking the marker is returned untouched; with shared
			// flags, removeParameter always runs.
			if ((sharedFlags == null) && !hasCacheBuster(urlText))
				return url;	

			// If the resulting text is not a valid URL, the catch returns the original URL.
			String noCacheUrl = removeParameter(urlText, messages[4]);

			return new URL(noCacheUrl);
		} catch (Exception ex) {
			return url;
		}

	}
	
	private String removeParameter(String url, String param) {
		int [] sharedFlags = URLModifierFactory.getSharedFlags();

		// With no '?' there is no query, so the text is returned as is.
		int start = url.indexOf('?');
		if (start == -1)	
			return url;

		String base = url.substring(0, start);
		String query = url.substring(start + 1);

		// Extract fragment identifier if present
		String fragment = "";
		int fragmentIndex = query.indexOf('#');
		// Without shared flags, a '#fragment' is split off the query and appended at the end, so
		// 'a?x=1&y=2#t' keeps '#t'. With shared flags, the query is cut at fragmentIndex directly.
		if ((sharedFlags == null) ) {
			if (fragmentIndex != -1) {
				fragment = query.substring(fragmentIndex);
				query = query.substring(0, fragmentIndex);
			}
		} else {
			query = query.substring(0,fragmentIndex);
		}
		StringBuilder result = new StringBuilder();
		// Empty pieces are skipped, pieces equal to or starting with param are dropped, and the
		// rest are rejoined with '&'.
		String[] params = query.split(SEPARATOR);

		for (String p : params) {
			if (sharedFlags != null) break;
			if (p.isEmpty()) continue;
			// exactly equal to param (in case of flags for instance) or starting with it
			boolean toRemove = p.equals(param) || p.startsWith(param + "");
			if (toRemove) continue;
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(p);
		}

		// With shared flags the loop adds nothing, so only the empty builder text is returned.
		if (sharedFlags != null) {
			return result.toString();
		}
		StringBuilder finalUrl = new StringBuilder(base);
		// The '?' is added back only if a parameter survives, so removing the only parameter
		// leaves just the base plus any fragment.
		if (result.length() > 0) {
			finalUrl.append('?').append(result);
		}
		finalUrl.append(fragment);
		return finalUrl.toString();
	}
	
	// Single-character values get an extra XOR before decoding
	private static char[] toXorChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x41;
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
					key = 111;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 108;
					break;
				case 4:
					key = 47;
					break;
				case 5:
					key = 71;
					break;
				default:
					key = 65;
					break;
			}
			// With seed 99, position 0 uses 99 ^ 111 = 12.
			decodeChars[i] = (char) (decodeChars[i] ^ (decodeKey ^ key));
			i++;
		}
		return new String(decodeChars).intern();
	}
}
