package com.meldedor.jmeter.plugin.hls.util.abstraction;

import java.util.List;
import java.util.Optional;

import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;

public interface HttpResponse {
    int getStatusCode();

    String getReasonPhrase();

    Optional<Header> getFirstHeader(String name);

    List<Header> getAllHeaders();

    byte[] getContent();

    /** Stores the caching headers of the response in the JMeter cache manager. */
    void saveCacheDetails(CacheManager cacheManager, HTTPSampleResult result);
}
