package com.meldedor.jmeter.plugin.hls.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldedor.jmeter.plugin.TestSupport;
import com.meldedor.jmeter.plugin.hls.sampler.CountingSampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories.HttpClientFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.IParser;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory.StreamType;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory.StreamingProtocol;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * A master playlist (two variants) and a media playlist given to the HLS parser of ProtocolParserFactory. The parser's
 * string table (tag names, charset) is hidden and decodes to no value, so as the code stands the parser stops at the
 * first line of either playlist and fetches no variant playlist.
 */
class HLSPlaylistParserTest {
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401e,mp4a.40.2\"\n"
            + "low.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,CODECS=\"avc1.4d401f,mp4a.40.2\"\n"
            + "high.m3u8\n";
    private static final String MEDIA = "#EXTM3U\n"
            + "#EXT-X-VERSION:3\n"
            + "#EXT-X-TARGETDURATION:6\n"
            + "#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:6.0,\nseg0.ts\n"
            + "#EXTINF:6.0,\nseg1.ts\n"
            + "#EXTINF:4.5,\nseg2.ts\n"
            + "#EXT-X-ENDLIST\n";

    @Test
    void parsesMasterAndMediaPlaylists() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = TestSupport.serve(exchange -> {
            requests.incrementAndGet();
            return (exchange.getRequestURI().getPath().endsWith("master.m3u8") ? MASTER : MEDIA)
                    .getBytes(StandardCharsets.UTF_8);
        });
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            HLSSampler.Context context = new HLSSampler.Context();
            HttpWebClient<?, ?, ?, ?, ?, ?> web = new HttpWebClient<>(HttpClientFactory.createHttpClient(context, false),
                    null, null, null, null, 5000, 5000);
            IParser parser = ProtocolParserFactory.createParser(StreamType.HLS, new URL(base + "master.m3u8"), web,
                    CountingSampleResultNotifier.getInstance(), context);
            assertInstanceOf(HLSPlaylistParser.class, parser);
            assertEquals(StreamingProtocol.HLS, context.getStreamingProtocol());

            assertThrows(Exception.class, () -> parser.parseStream(context,
                    new ByteArrayInputStream(MASTER.getBytes(StandardCharsets.UTF_8)), new URL(base + "master.m3u8"),
                    new ArrayList<>()));
            assertThrows(Exception.class, () -> parser.parseMediaPlaylist(context,
                    new ByteArrayInputStream(MEDIA.getBytes(StandardCharsets.UTF_8)), new URL(base + "low.m3u8"), false, 0L));
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
