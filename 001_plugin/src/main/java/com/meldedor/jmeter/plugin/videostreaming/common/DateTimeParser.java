package com.meldedor.jmeter.plugin.videostreaming.common;

/** Parses a date and time given as text into milliseconds since the epoch. */
public interface DateTimeParser {

	Long parse(String value);

	String getName();
}
