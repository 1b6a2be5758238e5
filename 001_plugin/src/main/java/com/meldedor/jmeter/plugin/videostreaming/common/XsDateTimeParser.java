/*
 * Delegates xs:dateTime text to Util.parseXsDateTime and names the format for DateTimeParser
 * users.
 */
package com.meldedor.jmeter.plugin.videostreaming.common;

import com.meldedor.jmeter.plugin.hls.dep.exo2.util.Util;

/** Parses xs:dateTime values (urn:mpeg:dash:utc:http-xsdate). */
public final class XsDateTimeParser implements DateTimeParser {

	@Override
	public Long parse(String value) {
		return Util.parseXsDateTime(value);
	}

	@Override
	public String getName() {
		return "xs:dateTime";
	}
}
