package com.meldedor.jmeter.plugin.hls.util.abstraction;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.io.IOException;
import java.net.URL;

import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

/** Sends GET requests; execute() marks connect and latency on the result and reads the whole body. */
public interface HttpClient<R extends HttpResponse> {
    HttpGet createGet(URL url, int connectTimeout, int readTimeout);

    R execute(HttpGet get, HttpClientContext clientContext, HTTPSampleResult result, HLSSampler.Context context, ChunkElement chunk) throws IOException;
}
