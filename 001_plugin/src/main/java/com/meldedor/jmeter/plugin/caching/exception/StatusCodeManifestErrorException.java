/*
 * Checked exception that carries only an error message, plus a static enabled flag shared by every
 * use of the class; class initialisation sets the flag to true, and setEnabled, isEnabled and
 * isDisabled change or read it.
 */
package com.meldedor.jmeter.plugin.caching.exception;

public class StatusCodeManifestErrorException extends Exception {
	
	private static final long serialVersionUID = -8334575359962150268L;
	
	private static boolean enabled = false;
	
	static {
		if(!isEnabled()) {
			setEnabled(true);
		}
	}

	public StatusCodeManifestErrorException(String errorMessage) {
		super(errorMessage);
	}

	public static void setEnabled(boolean enabled) {
		StatusCodeManifestErrorException.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}
	
	public static boolean isDisabled() {
		return !isEnabled();
	}
}
