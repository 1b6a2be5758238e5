package com.meldedor.jmeter.plugin.hls.parser.exception;

import com.meldedor.jmeter.plugin.hls.parser.ParseException;

/**
 * Extend the class ParseException to differentiate the type of errors raised.
 */
public class ImportNotFoundException extends ParseException {
	private static final long serialVersionUID = -8935848635530444017L;

	public ImportNotFoundException(String line, int lineNumber, String message) {
		super(line, lineNumber, message);
	}

}
