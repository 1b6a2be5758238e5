package com.meldedor.jmeter.plugin.hls.sampler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licence manager. This code ships no licence and no licence format, so no
 * licence is ever installed.
 */
public final class LM {
    private static final String NO_LICENCE = "No licence installed";
    private static final Logger log = LoggerFactory.getLogger(LM.class);
    private static final LM INSTANCE = new LM();

    /** Read by {@link VideoStreamingListenerNotifier}; false keeps its normal path. */
    public static boolean flowFlag;

    private final AtomicBoolean reported = new AtomicBoolean();

    private LM() {
    }

    public static LM getInstance() {
        return INSTANCE;
    }

    public static String getPrimaryInfo() {
        return NO_LICENCE;
    }

    public static String getSecondaryInfo() {
        return NO_LICENCE;
    }

    public void check() {
        lookUpLicence();
    }

    public void validate() {
        lookUpLicence();
    }

    public void init() {
        lookUpLicence();
    }

    /** Logs once that no licence is installed. */
    private void lookUpLicence() {
        if (reported.compareAndSet(false, true)) {
            log.warn(NO_LICENCE);
        }
    }
}
