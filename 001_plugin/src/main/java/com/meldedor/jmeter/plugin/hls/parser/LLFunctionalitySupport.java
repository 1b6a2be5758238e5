package com.meldedor.jmeter.plugin.hls.parser;

/**
 * Low-latency HLS state of a stream: the time reference requested by a blocking playlist reload.
 * Its static flags select the flow of the callers.
 */
public class LLFunctionalitySupport {
    private static int skipFlag;
    private static String[] controlFlags;
    private static int enabledFlag = 1;

    private final long requestedTimeReference;

    public LLFunctionalitySupport(long requestedTimeReference) {
        this.requestedTimeReference = requestedTimeReference;
    }

    public long getRequestedTimeReference() {
        return requestedTimeReference;
    }

    public static int getSkipFlag() {
        return skipFlag;
    }

    public static String[] getControlFlags() {
        return controlFlags;
    }

    public static int getEnabledFlag() {
        return enabledFlag;
    }
}
