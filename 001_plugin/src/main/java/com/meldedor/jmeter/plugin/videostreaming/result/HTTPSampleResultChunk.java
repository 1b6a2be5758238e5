/*
 * Gives chunk requests their own HTTPSampleResult subtype, tagged with SampleResultMarker, so they
 * differ by type from manifests.
 */
package com.meldedor.jmeter.plugin.videostreaming.result;

import com.meldedor.jmeter.plugin.hls.common.SampleResultMarker;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

/** Result of a chunk request. */
public class HTTPSampleResultChunk extends HTTPSampleResult implements SampleResultMarker {
    private static final long serialVersionUID = 1L;
}
