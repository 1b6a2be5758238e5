/*
 * Per-request attribute holder handed from HttpWebClient to the client.
 */
package com.meldedor.jmeter.plugin.hls.util.abstraction;

public interface HttpClientContext {
    void setAttribute(String id, Object value);
}
