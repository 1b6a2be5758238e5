package com.meldedor.jmeter.plugin.hls.i18n;

import org.apache.jmeter.util.JMeterUtils;

public final class MessageUtils {

    /** The message of the key, looked up as JMeter looks up its own ("[res_key=key]" for an unknown key). */
    public static String getMessage(String key) {
        return JMeterUtils.getResString(key);
    }
}
