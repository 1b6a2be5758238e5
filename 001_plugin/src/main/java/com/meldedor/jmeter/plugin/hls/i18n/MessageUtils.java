package com.meldedor.jmeter.plugin.hls.i18n;

import org.apache.jmeter.util.JMeterUtils;

public final class MessageUtils {

    /**
     * The message of the key, looked up as JMeter looks up its own: "[res_key=key]" for an unknown key, which a null
     * key (a hidden string left empty) is too.
     */
    public static String getMessage(String key) {
        return JMeterUtils.getResString(String.valueOf(key));
    }
}
