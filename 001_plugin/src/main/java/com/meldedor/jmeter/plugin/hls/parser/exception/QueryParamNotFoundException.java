/*
 * Defines a ParseException subtype for a missing query parameter, passing the offending line, its
 * number and a message straight to the parent constructor, and holds a static string array that
 * callers read or replace through its accessors.
 */
package com.meldedor.jmeter.plugin.hls.parser.exception;

import com.meldedor.jmeter.plugin.hls.parser.ParseException;

/**
 * Extend the class ParseException to differentiate the type of errors raised.
 */
public class QueryParamNotFoundException extends ParseException {
	private static final long serialVersionUID = 5884933348324708022L;
	private static String[] cachedStrings =  null;

    static {
        // The field is still null when this class is initialized, so this branch does not run and
        // the array stays null until setCachedStrings is called.
        if (getCachedStrings() != null) {
            setCachedStrings(new String[1]);
        }
    }

	public QueryParamNotFoundException(String line, int lineNumber, String message) {
		super(line, lineNumber, message);
	}
	public static void setCachedStrings(String[] cachedStrings) {
		QueryParamNotFoundException.cachedStrings = cachedStrings;
	}
	public static String[] getCachedStrings() {
		return cachedStrings;
	}

}
