/*
 * Records one HttpWebClient request on its HTTPSampleResult. sampleStart and sampleEnd bracket the
 * request; fillResult copies request headers, status, response headers, sizes and content type,
 * feeds Set-Cookie headers and caching details back to the managers, and attaches the result to a
 * parent sample. The guards on start and end time let the success and error paths call the markers
 * without moving an earlier mark.
 */
package com.meldedor.jmeter.plugin.hls.util;

import com.meldedor.jmeter.plugin.hls.util.abstraction.Header;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpClientContext;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpGet;
import com.meldedor.jmeter.plugin.hls.util.abstraction.HttpResponse;

import java.util.Optional;

import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.samplers.SampleResult;

/** Fills HTTPSampleResults from the requests of HttpWebClient. */
public final class JMeterUtils {

    private JMeterUtils() {
    }

    public static void sampleStart(HTTPSampleResult result) {
        // A start time of 0 means not yet started; an already started result keeps its start.
        if (result != null && result.getStartTime() == 0) {
            result.sampleStart();
        }
    }

    /** Ends the sample once: error paths may call it again. */
    public static void sampleEnd(HTTPSampleResult result) {
        if (result != null && result.getEndTime() == 0) {
            result.sampleEnd();
        }
    }

    /**
     * Puts the request, the response (or the error) into the result, hands the cookies and caching headers to the
     * managers, keeps the body as response data only when recorded, and adds the result to the parent if given.
     */
    public static void fillResult(CookieManager cookieManager, CacheManager cacheManager, HttpGet get, HTTPSampleResult result,
                                  Optional<HttpResponse> response, HttpClientContext clientContext, Optional<Exception> error,
                                  boolean recordResponse, Optional<SampleResult> parent) {
        // Request headers are recorded on both paths, so a failed request still shows what was
        // sent.
        result.setRequestHeaders(get.getRequestHeaders());
        if (response.isPresent()) {
            HttpResponse resp = response.get();
            StringBuilder headers = new StringBuilder();
            for (Header header : resp.getAllHeaders()) {
                headers.append(header.getName()).append(": ").append(header.getValue()).append('\n');
                // Each Set-Cookie header is stored for the request's URL, so later requests built
                // by createGet send it back.
                if (cookieManager != null && "Set-Cookie".equalsIgnoreCase(header.getName())) {
                    cookieManager.addCookieFromHeader(header.getValue(), get.getURL());
                }
            }
            if (cacheManager != null) {
                resp.saveCacheDetails(cacheManager, result);
            }
            result.setResponseCode(Integer.toString(resp.getStatusCode()));
            result.setResponseMessage(resp.getReasonPhrase());
            // Success means a status from 200 to 399: a 304 counts as success, while a 404 or 500
            // does not.
            result.setSuccessful(resp.getStatusCode() >= 200 && resp.getStatusCode() < 400);
            result.setResponseHeaders(headers.toString());
            // The size is the character length of the header text built above, one newline
            // included per header.
            result.setHeadersSize(headers.length());
            // ApacheHttpClient responses give an empty array when there is no entity, so this
            // length is 0 rather than a null dereference.
            result.setBodySize((long) resp.getContent().length);
            // Without a Content-Type header the encoding and type stay unset.
            resp.getFirstHeader("Content-Type").ifPresent(h -> result.setEncodingAndType(h.getValue()));
            if (recordResponse) {
                result.setResponseData(resp.getContent());
            }
        }
        // On an error, the exception's class name becomes the response code and its message the
        // response message; the failure path passes no response, so these are its only status
        // values.
        error.ifPresent(e -> {
            result.setSuccessful(false);
            result.setResponseCode(e.getClass().getName());
            result.setResponseMessage(e.getMessage());
        });
        // The result becomes a sub-result of the parent on both paths, whether it failed or not.
        parent.ifPresent(p -> p.addRawSubResult(result));
    }
}
