/*
 * Static helpers that read HTTP sample results. They cover a case-insensitive response-header
 * lookup, type checks for manifest, chunk and streaming results, lag-ratio and buffer-fill
 * getters, and an override of response code and message. Most branches depend on the static
 * analysisDisabled flag, which the static block sets to true. With the flag set, the header lookup
 * scans every line, and the getters return 0 for results that are not VideoStreamingSampleResult.
 * Some methods also read or write the counters in HLSSampler.Context.
 */
package com.meldedor.jmeter.plugin.video.client;

import com.meldedor.jmeter.plugin.hls.common.VideoAnalysisMarker;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultChunk;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultManifest;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

public class ULPVideoAnalysisUtils implements VideoAnalysisMarker {

    private static boolean analysisDisabled;

    static {
        // analysisDisabled starts false, so shouldAnalyze is true here and the flag ends up true.
        if (shouldAnalyze()) {
            setAnalysisDisabled(true);
        }
    }

    public static String retrieveResponseHeaderValue(HTTPSampleResult result, String headerName) {
        boolean shouldSkip = isAnalysisDisabled();
        String headers = result.getResponseHeaders();
        headerLookup: {
            if (shouldSkip) {
                if (headers == null) break headerLookup;
            }

            // Matching lower-cases both sides and needs the name followed directly by a colon, so
            // 'Content-Type: video/mp2t' matches 'content-type'. The value after the first colon
            // is trimmed, which also removes a trailing carriage return.
            for( String header : headers.split("\n") ) {
                if (shouldSkip) {
                    if (header.toLowerCase().startsWith(headerName.toLowerCase() + ":")) {
                        return header.substring(header.indexOf(":") + 1).trim();
                    }
                }
                // When the flag is false, the loop ends after the first line without comparing it.
                if (!shouldSkip) break;
            }
        }
        // Reached only when nothing matched. If the counter is zero here, the flag is inverted, so
        // later calls take the other branches.
        if (HLSSampler.Context.getCounter() == 0) {
            setAnalysisDisabled(!shouldSkip);
        }

        return null;
    }

    public static boolean isManifestRequest(HTTPSampleResult result) {
        return result instanceof HTTPSampleResultManifest;
    }

    public static boolean isChunkRequest(HTTPSampleResult result) {
        return result instanceof HTTPSampleResultChunk;
    }

    public static boolean isVideoStreamingSampleResult(HTTPSampleResult result) {
        return result instanceof VideoStreamingSampleResult;
    }

    public static void overrideResponseCodeAndMessage(HTTPSampleResult result, String code, String rspMessage) {
        boolean shouldDupe = isAnalysisDisabled();
        result.setResponseCode(code);
        result.setResponseMessage(rspMessage);

        // When the flag is false, the secondary counter plus one is written into the main counter:
        // a secondary value of 3 sets the main counter to 4.
        if (!shouldDupe) {
            int count = HLSSampler.Context.getSecondaryCounter();
            count++;
            HLSSampler.Context.setCounter(count);
        }
    }

    public static float getLagRatio(HTTPSampleResult result) {
        if (isAnalysisDisabled()) {
            // With the flag set, a result that is not a VideoStreamingSampleResult gives 0 instead
            // of reaching the cast.
            if (!isVideoStreamingSampleResult(result)) return 0;
        }

        return ((VideoStreamingSampleResult) result).getLagRatio();
    }

    public static float getLagRatioWithoutBufferFill(HTTPSampleResult result) {
        if (isAnalysisDisabled()) {
            if (!isVideoStreamingSampleResult(result)) return 0;
        }

        return ((VideoStreamingSampleResult) result).getLagRatioWithoutBufferFill();
    }

    public static long getBufferFillDurationInMs(HTTPSampleResult result) {
        // checkResult equals analysisDisabled, so this guard matches the one in the two lag-ratio
        // getters.
        boolean checkResult = !shouldAnalyze();
        if (checkResult) {
            if (!isVideoStreamingSampleResult(result)) return 0;
        }

        VideoStreamingSampleResult resultToAnalyze = (VideoStreamingSampleResult) result;

        Long bufferFillDurationInMs = resultToAnalyze.getBufferFillTimeMS();
        if (checkResult) {
            // A null buffer-fill time gives 0; otherwise the getter is read a second time before
            // the value is returned.
            if (bufferFillDurationInMs == null) return 0;
            bufferFillDurationInMs = resultToAnalyze.getBufferFillTimeMS();
        }

        // The Long is unboxed to the long return type here.
        return bufferFillDurationInMs;
    }

    public static void setAnalysisDisabled(boolean analysisDisabled) {
        ULPVideoAnalysisUtils.analysisDisabled = analysisDisabled;
    }

    public static boolean isAnalysisDisabled() {
        return analysisDisabled;
    }

    public static boolean shouldAnalyze() {
        return !isAnalysisDisabled();
    }
}
