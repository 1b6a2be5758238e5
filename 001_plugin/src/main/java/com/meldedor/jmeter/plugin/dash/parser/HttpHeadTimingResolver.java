package com.meldedor.jmeter.plugin.dash.parser;

import com.meldedor.jmeter.plugin.videostreaming.common.DateTimeParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** UTCTiming by a HEAD of the time server URL, whose Date header the parser reads (urn:mpeg:dash:utc:http-head). */
public class HttpHeadTimingResolver extends HttpGetTimingResolver {

    public HttpHeadTimingResolver(final DateTimeParser parser) {
        super(parser);
    }

    @Override
    protected String fetch(final URI uri) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(uri).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding())
                .headers().firstValue("Date").orElseThrow(() -> new IOException("No Date header"));
    }
}
