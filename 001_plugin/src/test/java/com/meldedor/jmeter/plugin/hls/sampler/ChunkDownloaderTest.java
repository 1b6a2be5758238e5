/*
 * Plays a hand-built VOD video through the chunk downloader against a loopback server that is
 * shared by the whole class. The play helper makes one-second chunks from the names it is given.
 * It gives the web client a cookie manager and a header manager, and it overrides the notifier so
 * each chunk result is collected. The server logs each path with its Cookie and X-Player headers
 * and answers paths starting with /seg with 1880 bytes. Any other path gets null, which the second
 * test expects to see as a 404.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldedor.jmeter.plugin.TestSupport;
import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.notification.NotificationManager;
import com.meldedor.jmeter.plugin.hls.parser.ElementBuilder;
import com.meldedor.jmeter.plugin.hls.parser.Playlist;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories.HttpClientFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory.StreamType;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultChunk;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.jmeter.protocol.http.control.Cookie;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A VOD playback from its parsed video on (the HLS parser's tags are hidden strings): the chunk downloader run as
 * HLSSampler.sample() runs it, against chunks served on loopback.
 */
class ChunkDownloaderTest {

    /**
     * Static and shared by both tests. play() clears it first, so each test checks only its own
     * requests.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void serveChunks() throws Exception {
        TestSupport.jmeterHome();
        server = TestSupport.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each entry reads "path cookie header", for example "/seg0.ts session=42 jmeter". A
            // missing header is printed as null.
            REQUESTS.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("X-Player"));
            return path.startsWith("/seg") ? new byte[1880] : null;
        });
        // base ends with "/", so chunk names and vod.m3u8 can be appended to it directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void playsTheChunksOfAVod() throws Exception {
        List<SampleResult> notified = new CopyOnWriteArrayList<>();
        HLSSampler.Handle handle = new HLSSampler.Handle();
        long start = System.currentTimeMillis();

        VideoStreamingSampleResult playback = play(List.of("seg0.ts", "seg1.ts", "seg2.ts"), notified, handle);

        long elapsed = System.currentTimeMillis() - start;
        // Every chunk request must carry the cookie and the X-Player header set in play, in
        // playlist order.
        assertEquals(List.of("/seg0.ts session=42 jmeter", "/seg1.ts session=42 jmeter", "/seg2.ts session=42 jmeter"), REQUESTS);
        assertEquals(3, notified.size());
        // Each notified result must be a successful 200 chunk with an 1880-byte body, and its
        // latency must not exceed its total time.
        assertTrue(notified.stream().allMatch(r -> r instanceof HTTPSampleResultChunk && r.isSuccessful()
                && "200".equals(r.getResponseCode()) && r.getBodySizeAsLong() == 1880 && r.getLatency() <= r.getTime()));
        assertFalse(handle.hasFailed());
        assertTrue(playback.isSuccessful());
        assertEquals(3, playback.getNumberOfRequestsAsInt());
        // The playback's sub-results must be the same results, in the same order, as those handed
        // to the notifier.
        assertEquals(Arrays.asList(playback.getSubResults()), notified);
        assertEquals(notified.stream().mapToLong(SampleResult::getBytesAsLong).sum(), playback.getBytesAsLong());
        // 3.0 = three chunks of 1.0 s each.
        assertEquals(3.0f, playback.getPlayedTimeSeconds());
        // playback starts with the first chunk and plays the three seconds out without a pause
        assertNotNull(playback.getBufferFillTimeMS());
        assertEquals(0, playback.getPlayPauseMS());
        // Time to play must be at least the 3000 ms of content plus the buffer fill time, and no
        // more than the wall-clock time of the whole call. So the chunks are played out in real
        // time rather than just downloaded.
        assertTrue(playback.getTimeToPlayMS() >= 3000 + playback.getBufferFillTimeMS() && playback.getTimeToPlayMS() <= elapsed,
                playback.getTimeToPlayMS() + " " + playback.getBufferFillTimeMS() + " " + elapsed);
    }

    /**
     * missing.ts gets a 404, but seg2.ts is still fetched. Only the two served chunks count as
     * played (2.0 s), and the single error makes the playback unsuccessful.
     */
    @Test
    void aMissingChunkIsAnErrorAndPlaybackGoesOn() throws Exception {
        List<SampleResult> notified = new CopyOnWriteArrayList<>();

        VideoStreamingSampleResult playback = play(List.of("seg0.ts", "missing.ts", "seg2.ts"), notified, new HLSSampler.Handle());

        assertEquals(List.of("200", "404", "200"), notified.stream().map(SampleResult::getResponseCode).toList());
        assertEquals(1, playback.getErrorCount());
        assertFalse(playback.isSuccessful());
        assertEquals(2.0f, playback.getPlayedTimeSeconds());
    }

    /** Runs the downloader of a one-second-chunk VOD video as HLSSampler.sample() does; notified gets the chunk results. */
    private static VideoStreamingSampleResult play(List<String> chunkNames, List<SampleResult> notified, HLSSampler.Handle handle) throws Exception {
        REQUESTS.clear();
        List<ChunkElement> chunks = new ArrayList<>();
        for (String name : chunkNames) {
            chunks.add(new ElementBuilder().setUri(base + name).setDuration(1.0f).build());
        }
        UlpStreamingInfo stream = new UlpStreamingInfo();
        // A VOD playlist whose chunks are the named files, each 1.0 s long, added as the stream's
        // only video playlist.
        stream.getVideoPlaylists().add(new Playlist(new URL(base + "vod.m3u8"), chunks, true, 1000L, "", 3, null, false, "", true, "", -1L));
        Video video = new Video(new URL(base + "vod.m3u8"), stream, 0, null, null);
        // The context is prepared directly here, where the interstitial test takes it from
        // sampler.createContext.
        HLSSampler.Context ctx = new HLSSampler.Context();
        ctx.prepare();
        CookieManager cookies = new CookieManager();
        cookies.testStarted();
        cookies.add(new Cookie("session", "42", "127.0.0.1", "/", false, 0));
        HeaderManager headers = new HeaderManager();
        headers.add(new Header("X-Player", "jmeter"));
        HttpWebClient<?, ?, ?, ?, ?, ?> web = new HttpWebClient<>(HttpClientFactory.createHttpClient(ctx, false), cookies, headers, null, null, 5000, 5000);
        // Overriding notifyResult collects each chunk result in the caller's list, which the tests
        // compare with the playback's sub-results.
        VideoStreamingListenerNotifier notifier = new VideoStreamingListenerNotifier(JMeterContextService.getContext()) {
            @Override
            public void notifyResult(boolean downloadError, String sampleName, SampleResult result) {
                notified.add(result);
            }
        };
        VideoStreamingSampleResult playback = new VideoStreamingSampleResult();
        // The caller's handle is passed in so playsTheChunksOfAVod can check hasFailed()
        // afterwards.
        CommandParams params = new CommandParams(StreamType.HLS, "HLS", System.currentTimeMillis(), video, web, null,
                playback, playback, 0, handle, video.getUrl(), null, new Monitor(), notifier, null);
        ChunkDownloader.create(new ChunkDownloaderParams(params, ctx, new HLSSampler(), new NotificationManager(), false)).run();
        return playback;
    }
}
