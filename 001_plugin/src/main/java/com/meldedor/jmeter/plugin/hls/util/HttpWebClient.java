/*
 * Bundles an HttpClient with the JMeter cookie, header, cache and auth managers and the connect
 * and read timeouts, and turns one GET into a filled HTTPSampleResult plus the response body.
 * download starts the sample, builds the context and request through HttpClientContextFactory and
 * HttpClientUtil, and runs the request. It then ends the sample and fills the result through
 * JMeterUtils, on success and on failure alike. The managers may be null, since the helpers it
 * calls skip a null manager.
 */
package com.meldedor.jmeter.plugin.hls.util;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClientContext;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpGet;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpResponse;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.apache.jmeter.protocol.http.control.AuthManager;
import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.samplers.SampleResult;

/** An HTTP client with the JMeter managers and timeouts of a sampler. */
public class HttpWebClient<R extends HttpResponse, C extends HttpClient<R>, K extends CookieManager, H extends HeaderManager, M extends CacheManager, A extends AuthManager> {

    /**
     * All fields are set once in the constructor; the type parameters keep the concrete client and
     * manager types visible to callers.
     */
    private final C httpClient;
    private final K cookieManager;
    private final H headerManager;
    private final M cacheManager;
    private final A authManager;
    private final int connectTimeout;
    private final int readTimeout;

    public HttpWebClient(C httpClient, K cookieManager, H headerManager, M cacheManager, A authManager, int connectTimeout, int readTimeout) {
        this.httpClient = httpClient;
        this.cookieManager = cookieManager;
        this.headerManager = headerManager;
        this.cacheManager = cacheManager;
        this.authManager = authManager;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * GETs the URL into the result (label, timings, code, headers; the body as response data when the context
     * records responses), adds the result to the parent if given, and returns the body; a failure is recorded
     * in the result and rethrown.
     */
    public UbkByteArrayInputStream download(HLSSampler.Context context, URL url, HTTPSampleResult result, ChunkElement chunk,
                                            boolean addCacheBuster, Optional<SampleResult> parent) throws IOException {
        // Label, method and URL are set before the request, so a failed request still carries
        // them.
        result.setSampleLabel(url.toExternalForm());
        result.setHTTPMethod("GET");
        result.setURL(url);
        // Started before the context and request are built, so the sample time includes their
        // construction; a result the caller already started keeps its earlier start time.
        JMeterUtils.sampleStart(result);
        HttpClientContext clientContext = context.getClientContextFactory().createContext(getClientKey(), url, context.getConnectionState());
        HttpGet get = HttpClientUtil.createGet(context, url, true, this, addCacheBuster);
        // The result goes into the context before execute, where TIMING_EXECUTOR marks connect end
        // and latency end on it.
        HttpClientUtil.prepareContext(clientContext, result);
        try {
            R response = httpClient.execute(get, clientContext, result, context, chunk);
            // Ended before fillResult, so copying headers and storing cookies are not counted in
            // the elapsed time.
            JMeterUtils.sampleEnd(result);
            JMeterUtils.fillResult(cookieManager, cacheManager, get, result, Optional.of(response), clientContext, Optional.empty(), context.isResponseRecorded(), parent);
            // A status outside 200 to 399 does not throw: fillResult marks the result unsuccessful
            // and the body is still returned, so callers must check result.isSuccessful(), as
            // loadPlaylist does.
            return new UbkByteArrayInputStream(response.getContent());
        } catch (IOException | RuntimeException e) {
            // Only IOException and RuntimeException are caught; the result still gets its end
            // time, error code and message and is added to the parent before the exception goes on
            // to the caller.
            JMeterUtils.sampleEnd(result);
            JMeterUtils.fillResult(cookieManager, cacheManager, get, result, Optional.empty(), clientContext, Optional.of(e), false, parent);
            throw e;
        }
    }

    /** Identifies this client's connections (see HttpClientContextFactory). */
    public Object getClientKey() {
        // Each instance is its own key, so two web clients without a connection state never share
        // pooled connections.
        return this;
    }

    public C getHttpClient() {
        return httpClient;
    }

    public K getCookieManager() {
        return cookieManager;
    }

    public H getHeaderManager() {
        return headerManager;
    }

    public M getCacheManager() {
        return cacheManager;
    }

    public A getAuthManager() {
        return authManager;
    }

    /**
     * Passed to createGet, where ApacheHttpClient uses it as the connect timeout in milliseconds.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
