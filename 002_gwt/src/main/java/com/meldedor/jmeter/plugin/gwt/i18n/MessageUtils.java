package com.meldedor.jmeter.plugin.gwt.i18n;

import org.apache.jmeter.util.JMeterUtils;

/**
 * Looks up the labels of the plug-in in JMeter's resources.
 */
public final class MessageUtils {
	private MessageUtils() {
	}

	public static String getMessage(String key) {
		return JMeterUtils.getResString(key, key);
	}
}
