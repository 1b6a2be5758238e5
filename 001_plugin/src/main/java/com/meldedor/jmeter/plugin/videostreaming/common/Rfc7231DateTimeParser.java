package com.meldedor.jmeter.plugin.videostreaming.common;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/** Parses HTTP dates (RFC 7231 IMF-fixdate, as in the Date header; urn:mpeg:dash:utc:http-head). */
public final class Rfc7231DateTimeParser implements DateTimeParser {

	@Override
	public Long parse(String value) {
		return Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(value.trim())).toEpochMilli();
	}

	@Override
	public String getName() {
		return "RFC 7231";
	}
}
