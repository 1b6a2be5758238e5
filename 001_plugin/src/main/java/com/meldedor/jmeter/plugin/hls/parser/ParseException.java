package com.meldedor.jmeter.plugin.hls.parser;

/**
 * A playlist line that cannot be parsed.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String line, int lineNumber, String message) {
        super(message + " (line " + lineNumber + ": " + line + ")");
    }

    public ParseException(String line, int lineNumber, Throwable cause) {
        super("line " + lineNumber + ": " + line, cause);
    }
}
