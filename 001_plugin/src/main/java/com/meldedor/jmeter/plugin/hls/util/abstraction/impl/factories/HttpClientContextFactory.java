package com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories;

import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClientContext;

import java.net.URL;

/** Creates the per-request contexts of ApacheHttpClient. */
public class HttpClientContextFactory {

    /**
     * The connection state (or, without one, the web client's key) becomes the user token, so a request reuses
     * only the pooled connections opened under the same state.
     */
    public HttpClientContext createContext(Object clientKey, URL url, Object connectionState) {
        Context context = new Context();
        context.setUserToken(connectionState != null ? connectionState : clientKey);
        return context;
    }

    static final class Context extends org.apache.http.client.protocol.HttpClientContext implements HttpClientContext {
    }
}
