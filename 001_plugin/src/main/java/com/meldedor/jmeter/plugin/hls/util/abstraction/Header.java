/*
 * Name and value of one response header, apart from any client library.
 */
package com.meldedor.jmeter.plugin.hls.util.abstraction;

public interface Header {
    String getName();

    String getValue();
}
