/*
 * Gives manifest and playlist requests their own HTTPSampleResult subtype; AbstractParser.download
 * creates one for each GET.
 */
package com.meldedor.jmeter.plugin.videostreaming.result;

import com.meldedor.jmeter.plugin.hls.common.SampleResultMarker;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

/** Result of a manifest or playlist request. */
public class HTTPSampleResultManifest extends HTTPSampleResult implements SampleResultMarker {
    private static final long serialVersionUID = 1L;
}
