package com.meldedor.jmeter.plugin.dash.parser;

/** A multi-period MPD has a Period without id. */
public class EmptyPeriodIdException extends Exception {

    private static final long serialVersionUID = 4127934562718811431L;

    public EmptyPeriodIdException(final String message) {
        super(message);
    }
}
