/*
 * Implements the client abstraction on Apache HttpClient 4. createGet builds a Get with the
 * configured protocol version and timeouts, execute sends it through the shared
 * CloseableHttpClient and reads the whole body, and Response exposes status, headers, body and
 * cache details through the plugin's interfaces. TIMING_EXECUTOR, set as the request executor by
 * HttpClientFactory, finds the sample result that HttpClientUtil.prepareContext put in the context
 * and marks timings on it during the exchange. execute needs a Get from this class's createGet and
 * a context from HttpClientContextFactory, because it casts both.
 */
package com.meldedor.jmeter.plugin.hls.util.abstraction.impl;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.HttpClientUtil;
import com.meldedor.jmeter.plugin.hls.util.abstraction.Header;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClientContext;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpGet;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpResponse;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;
import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

/** HttpClient on Apache HttpClient 4; its contexts come from HttpClientContextFactory. */
public class ApacheHttpClient implements HttpClient<ApacheHttpClient.Response> {

    /** Marks connect end (connection ready), latency end (headers read) and the bytes sent on the result in the context. */
    public static final HttpRequestExecutor TIMING_EXECUTOR = new HttpRequestExecutor() {
        @Override
        public org.apache.http.HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context) throws IOException, HttpException {
            // Requests whose context has no result attribute run as plain executions without
            // timing.
            HTTPSampleResult result = (HTTPSampleResult) context.getAttribute(HttpClientUtil.SAMPLE_RESULT);
            if (result == null) {
                return super.execute(request, conn, context);
            }
            // The executor gets a connection that is already open, so connect end is marked just
            // before the request is written.
            result.connectEnd();
            // The connection's sent-byte counter is cumulative, so the request's size is the
            // difference: a counter going from 1200 to 1530 records 330 bytes.
            long sent = conn.getMetrics().getSentBytesCount();
            org.apache.http.HttpResponse response = super.execute(request, conn, context);
            // super.execute returns once the response head is read, so latency ends when the
            // headers arrive, before execute below reads the body.
            result.latencyEnd();
            result.setSentBytes(conn.getMetrics().getSentBytesCount() - sent);
            return response;
        }
    };

    private final CloseableHttpClient client;
    /**
     * Applied to every request this client creates; HttpClientFactory picks HTTP/1.0 or HTTP/1.1.
     */
    private final ProtocolVersion version;

    public ApacheHttpClient(CloseableHttpClient client, ProtocolVersion version) {
        this.client = client;
        this.version = version;
    }

    @Override
    public HttpGet createGet(URL url, int connectTimeout, int readTimeout) {
        Get get = new Get(url);
        get.setProtocolVersion(version);
        // RequestConfig takes milliseconds; the socket timeout bounds each wait for data, not the
        // whole download.
        get.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        return get;
    }

    @Override
    public Response execute(HttpGet get, HttpClientContext clientContext, HTTPSampleResult result, HLSSampler.Context context, ChunkElement chunk) throws IOException {
        // The response closes when the block ends, so the body is read in full first, and a fully
        // read entity lets the connection go back to the pool.
        try (CloseableHttpResponse response = client.execute((Get) get, (HttpContext) clientContext)) {
            // A response without an entity gets an empty body, so getContent never returns null.
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            return new Response(response, body);
        }
    }

    /**
     * Apache HttpGet that also keeps the java.net.URL that JMeter's cookie and cache managers
     * take.
     */
    static final class Get extends org.apache.http.client.methods.HttpGet implements HttpGet {
        private final URL url;

        Get(URL url) {
            // The request URI is built from the URL's external form, while getURL returns the URL
            // object it was created with.
            super(url.toExternalForm());
            this.url = url;
        }

        @Override
        public URL getURL() {
            return url;
        }

        @Override
        public void setCacheHeaders(CacheManager cacheManager) {
            cacheManager.setHeaders(url, this);
        }

        @Override
        public String getRequestHeaders() {
            // One "Name: value" line per header set on this request object, in the same form
            // fillResult uses for response headers.
            return Arrays.stream(getAllHeaders()).map(h -> h.getName() + ": " + h.getValue() + "\n").collect(Collectors.joining());
        }
    }

    /**
     * Keeps the Apache response for its status line and headers, next to the body already read
     * into memory.
     */
    public static final class Response implements HttpResponse {
        private final org.apache.http.HttpResponse response;
        private final byte[] content;

        Response(org.apache.http.HttpResponse response, byte[] content) {
            this.response = response;
            this.content = content;
        }

        @Override
        public int getStatusCode() {
            return response.getStatusLine().getStatusCode();
        }

        @Override
        public String getReasonPhrase() {
            return response.getStatusLine().getReasonPhrase();
        }

        @Override
        public Optional<Header> getFirstHeader(String name) {
            // A header that is absent gives an empty Optional instead of null.
            return Optional.ofNullable(response.getFirstHeader(name)).map(Response::wrap);
        }

        @Override
        public List<Header> getAllHeaders() {
            return Arrays.stream(response.getAllHeaders()).map(Response::wrap).collect(Collectors.toList());
        }

        @Override
        public byte[] getContent() {
            return content;
        }

        @Override
        public void saveCacheDetails(CacheManager cacheManager, HTTPSampleResult result) {
            cacheManager.saveDetails(response, result);
        }

        /**
         * Adapts an Apache header to the plugin's Header by delegation; each call creates a new
         * wrapper.
         */
        private static Header wrap(org.apache.http.Header header) {
            return new Header() {
                @Override
                public String getName() {
                    return header.getName();
                }

                @Override
                public String getValue() {
                    return header.getValue();
                }
            };
        }
    }
}
