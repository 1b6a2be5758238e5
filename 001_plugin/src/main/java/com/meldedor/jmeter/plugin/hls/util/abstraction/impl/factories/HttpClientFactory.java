package com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.ApacheHttpClient;

import org.apache.http.HttpVersion;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    /**
     * Creates the client for the context's HTTP version ("HTTP/1.0" asks for 1.0; Apache HttpClient 4 speaks no
     * HTTP/2, which goes out as 1.1); its pool serves the concurrent requests of a playback, unless
     * singleConnection asks for one connection that only one thread at a time may use.
     */
    public static HttpClient<ApacheHttpClient.Response> createHttpClient(HLSSampler.Context context, boolean singleConnection) {
        String version = context.getHttpVersion();
        HttpClientBuilder builder = HttpClientBuilder.create()
                .disableCookieManagement()
                .setRequestExecutor(ApacheHttpClient.TIMING_EXECUTOR)
                .setConnectionManager(singleConnection ? new BasicHttpClientConnectionManager() : new PoolingHttpClientConnectionManager());
        return new ApacheHttpClient(builder.build(),
                version != null && version.contains("1.0") ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1);
    }
}
