/*
 * Turns ISO date-time text into epoch milliseconds for DateTimeParser callers, and reports "ISO
 * 8601" as its name.
 */
package com.meldedor.jmeter.plugin.videostreaming.common;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** Parses ISO 8601 date-times (urn:mpeg:dash:utc:http-iso); one without offset is taken as UTC. */
public final class Iso8601DateTimeParser implements DateTimeParser {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC);

	@Override
	public Long parse(String value) {
		// Trimming lets a response body with a trailing newline parse; text that still fails
		// throws DateTimeParseException to the caller.
		return Instant.from(FORMAT.parse(value.trim())).toEpochMilli();
	}

	@Override
	public String getName() {
		return "ISO 8601";
	}
}
