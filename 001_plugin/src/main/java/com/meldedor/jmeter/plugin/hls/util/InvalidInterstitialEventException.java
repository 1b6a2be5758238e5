/*
 * Checked exception that carries only an error message, so callers must catch or declare it.
 */
package com.meldedor.jmeter.plugin.hls.util;

public class InvalidInterstitialEventException extends Exception {

    private static final long serialVersionUID = -8378778934098599599L;

    public InvalidInterstitialEventException(String errorMessage) {
        super(errorMessage);
    }

}
