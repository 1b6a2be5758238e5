/*
 * Runs the chunk downloader for a one-segment HLS VOD after putting a pre-roll date-range event on
 * the sampler's context. The loopback server records every path it is asked for. It answers
 * /ad.m3u8 with a short ad playlist, any .json path with an asset list, and anything else with a
 * few bytes. The expected order is asset list, then ad playlist, then content segment, so the
 * pre-roll is resolved before the content chunk is fetched.
 */
package com.meldedor.jmeter.plugin.hls.sampler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldedor.jmeter.plugin.TestSupport;
import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeCUEEnum;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;
import com.meldedor.jmeter.plugin.hls.notification.NotificationManager;
import com.meldedor.jmeter.plugin.hls.parser.ElementBuilder;
import com.meldedor.jmeter.plugin.hls.parser.Playlist;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories.HttpClientFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory.StreamType;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.junit.jupiter.api.Test;

/**
 * An HLS VOD playlist with one interstitial (CUE PRE, asset list on loopback) played with ads: its asset list and its
 * asset are requested. The HLS parser, as its hidden strings stand, reads no playlist: the test hands the player the
 * video and the event as the parser and the playlist visitor would, and the asset's playlist is requested, not played.
 */
class ChunkDownloaderInterstitialsTest {
    /**
     * A complete media playlist: target duration 1, one 1-second segment ad0.ts, and ENDLIST.
     */
    private static final String AD = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nad0.ts\n#EXT-X-ENDLIST\n";
    /**
     * The asset URI ad.m3u8 is relative. Resolved against the URL of assets.json, it becomes
     * /ad.m3u8 on the same server.
     */
    private static final String ASSETS = "{\"ASSETS\":[{\"URI\":\"ad.m3u8\",\"DURATION\":1.0}]}";

    @Test
    void requestsTheAssetListAndTheAssetPlaylist() throws Exception {
        // A CopyOnWriteArrayList, because the server's handler threads append to it while the test
        // thread reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = TestSupport.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            return (path.equals("/ad.m3u8") ? AD : path.endsWith(".json") ? ASSETS : "ts").getBytes(StandardCharsets.UTF_8);
        });
        try {
            HLSSampler sampler = new HLSSampler();
            sampler.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/vod.m3u8");
            // The sampler's own context is used for both the HTTP client and the date-range
            // events, so the downloader finds the event through the context it is given.
            HLSSampler.Context context = sampler.createContext();
            HttpWebClient<?, ?, ?, ?, ?, ?> web = new HttpWebClient<>(HttpClientFactory.createHttpClient(context, false),
                    null, null, null, null, 5000, 5000);
            DateRangeInterstitialEvent event = new DateRangeInterstitialEvent();
            event.setId("ad");
            // The asset list path is relative to the playlist URL, which is why it is requested as
            // /assets.json.
            event.getCueTypes().add(DateRangeCUEEnum.PRE);
            event.setAssetList("assets.json");
            context.setDateRangeEvents(Map.of("ad", event));
            URL url = new URL(sampler.getURL());
            UlpStreamingInfo info = new UlpStreamingInfo();
            ChunkElement segment = new ElementBuilder().setUri(new URL(url, "seg0.ts").toString()).setDuration(1f).build();
            // Unlike ChunkDownloaderTest, this playlist goes into the media playlists map under
            // key 0 rather than into the video playlist list.
            info.getMediaPlaylists().put(0L, new Playlist(url, List.of(segment), true, 1000, null, 3, null, false, null, true, null, -1));
            Video video = new Video(url, info, 0, null, null);
            VideoStreamingListenerNotifier notifier = new VideoStreamingListenerNotifier(JMeterContextService.getContext());
            VideoStreamingSampleResult result = new VideoStreamingSampleResult();
            CommandParams params = new CommandParams(StreamType.HLS, "HLS", System.currentTimeMillis(), video, web, null, result,
                    result, 0, new HLSSampler.Handle(), url, null, new Monitor(), notifier, new JMeterVariables());

            // The assertion comes straight after run(), so all three requests must have been made
            // by the time run() returns.
            ChunkDownloader.create(new ChunkDownloaderParams(params, context, sampler, new NotificationManager(), true)).run();

            // The list must match exactly. There is no request for vod.m3u8, because the video is
            // built by hand, and no request for ad0.ts.
            assertEquals(List.of("/assets.json", "/ad.m3u8", "/seg0.ts"), requests);
        } finally {
            server.stop(0);
        }
    }
}
