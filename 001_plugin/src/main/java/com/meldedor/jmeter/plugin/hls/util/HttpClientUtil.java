/*
 * Builds the GET requests of HttpWebClient and links each request's client context to the sample
 * result its timings go to. createGet first takes the header manager's headers, then sets Cookie
 * and Authorization from their managers, then adds the cache manager's conditional headers.
 * prepareContext must run before the request is executed.
 */
package com.meldedor.jmeter.plugin.hls.util;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClientContext;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpGet;
import com.meldedor.jmeter.plugin.videostreaming.common.URLModifierFactory;

import java.net.URL;

import org.apache.jmeter.protocol.http.control.AuthManager;
import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.HeaderManager;

public final class HttpClientUtil {

    /** Context attribute holding the HTTPSampleResult that the request's timings go to. */
    public static final String SAMPLE_RESULT = HttpClientUtil.class.getName() + ".result";

    private HttpClientUtil() {
    }

    /**
     * Creates a GET with the web client's timeouts, its cookies, authorization and cached validators, plus the
     * header manager's headers when applyHeaders is set; addCacheBuster lets the URL modifier add its parameter.
     */
    public static HttpGet createGet(HLSSampler.Context context, URL url, boolean applyHeaders, HttpWebClient<?, ?, ?, ?, ?, ?> web, boolean addCacheBuster) {
        // The cache buster only changes the request target; the Cookie and Authorization values
        // below are looked up for the URL as passed in.
        URL target = addCacheBuster ? URLModifierFactory.getModifier().addCacheBuster(url) : url;
        HttpGet get = web.getHttpClient().createGet(target, web.getConnectTimeout(), web.getReadTimeout());
        HeaderManager headerManager = web.getHeaderManager();
        // With applyHeaders false or no header manager, none of its headers are sent; i runs over
        // 0..size()-1, so an empty manager adds nothing.
        if (applyHeaders && headerManager != null) {
            for (int i = 0; i < headerManager.size(); i++) {
                get.setHeader(headerManager.getHeader(i).getName(), headerManager.getHeader(i).getValue());
            }
        }
        CookieManager cookieManager = web.getCookieManager();
        String cookies = cookieManager == null ? null : cookieManager.getCookieHeaderForURL(url);
        // Set only when the cookie manager gave a header for this URL; with no manager or no
        // matching cookie the request carries no Cookie.
        if (cookies != null) {
            get.setHeader("Cookie", cookies);
        }
        AuthManager authManager = web.getAuthManager();
        String authorization = authManager == null ? null : authManager.getAuthHeaderForURL(url);
        if (authorization != null) {
            get.setHeader("Authorization", authorization);
        }
        CacheManager cacheManager = web.getCacheManager();
        if (cacheManager != null) {
            // Adds conditional headers from the cache manager's entry for the URL, so the server
            // can answer that its copy has not changed.
            get.setCacheHeaders(cacheManager);
        }
        return get;
    }

    /**
     * Must run before the request is executed: TIMING_EXECUTOR reads this attribute to mark
     * connect end, latency end and sent bytes, and skips all timing when it is absent.
     */
    public static void prepareContext(HttpClientContext clientContext, org.apache.jmeter.protocol.http.sampler.HTTPSampleResult result) {
        clientContext.setAttribute(SAMPLE_RESULT, result);
    }
}
