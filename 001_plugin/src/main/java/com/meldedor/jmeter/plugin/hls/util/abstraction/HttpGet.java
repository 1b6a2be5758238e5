package com.meldedor.jmeter.plugin.hls.util.abstraction;

import java.net.URL;

import org.apache.jmeter.protocol.http.control.CacheManager;

public interface HttpGet {
    void setHeader(String name, String value);

    URL getURL();

    /** Adds the conditional headers of the JMeter cache manager's entry for the URL. */
    void setCacheHeaders(CacheManager cacheManager);

    String getRequestHeaders();
}
