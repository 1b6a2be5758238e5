package com.meldedor.jmeter.plugin.dash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.meldedor.jmeter.plugin.hls.sampler.CountingSampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.abstraction.impl.factories.HttpClientFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.IParser;
import com.meldedor.jmeter.plugin.videostreaming.parser.IPlaylist;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory.StreamType;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A static MPD (one period: a video set of two SegmentTemplate representations and an audio set) parsed by the DASH parser of ProtocolParserFactory. */
public class DashPlaylistParserTest {
    public static final String MPD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT12S\" minBufferTime=\"PT2S\""
            + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"p0\">\n"
            + "  <AdaptationSet id=\"1\" mimeType=\"video/mp4\" codecs=\"avc1.4d401f\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\""
            + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>\n"
            + "   <Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>\n"
            + "   <Representation id=\"v2\" bandwidth=\"2400000\" width=\"1280\" height=\"720\"/>\n"
            + "  </AdaptationSet>\n"
            + "  <AdaptationSet id=\"2\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" lang=\"en\">\n"
            + "   <SegmentTemplate timescale=\"48000\" duration=\"192000\" initialization=\"audio/init.mp4\" media=\"audio/$Number%03d$.m4s\"/>\n"
            + "   <Representation id=\"a1\" bandwidth=\"128000\"/>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    @Test
    void parsesStaticMpd() throws Exception {
        URL url = new URL("http://127.0.0.1/vod/manifest.mpd");
        HLSSampler.Context context = new HLSSampler.Context();
        HttpWebClient<?, ?, ?, ?, ?, ?> web = new HttpWebClient<>(HttpClientFactory.createHttpClient(context, false),
                null, null, null, null, 5000, 5000);
        IParser parser = ProtocolParserFactory.createParser(StreamType.AUTO, url, web, CountingSampleResultNotifier.getInstance(), context);
        assertInstanceOf(DashPlaylistParser.class, parser);

        UlpStreamingInfo info = parser.parseStream(context, new ByteArrayInputStream(MPD.getBytes(StandardCharsets.UTF_8)), url, new ArrayList<>());

        String base = "http://127.0.0.1/vod/";
        assertEquals(2, info.getVideoPlaylists().size());
        assertEquals(List.of(base + "v1/init.mp4", base + "v1/1.m4s", base + "v1/2.m4s", base + "v1/3.m4s"), urls(info.getVideoPlaylists().get(0)));
        assertEquals(List.of(base + "v2/init.mp4", base + "v2/1.m4s", base + "v2/2.m4s", base + "v2/3.m4s"), urls(info.getVideoPlaylists().get(1)));
        assertEquals(4.0f, info.getVideoPlaylists().get(1).getChunks().get(1).getDuration());
        assertEquals(1, info.getAudioPlaylists().size());
        assertEquals(List.of(base + "audio/init.mp4", base + "audio/001.m4s", base + "audio/002.m4s", base + "audio/003.m4s"),
                urls(info.getAudioPlaylists().values().iterator().next()));
    }

    @Test
    void streamIdsOfTheSamplerSelectTheAdaptationSets() throws Exception {
        URL url = new URL("http://127.0.0.1/vod/manifest.mpd");
        HLSSampler sampler = new HLSSampler();
        sampler.setStreamIds("2");
        HLSSampler.Context context = sampler.createContext();
        IParser parser = ProtocolParserFactory.createParser(StreamType.MPEG_DASH, url, null, CountingSampleResultNotifier.getInstance(), context);

        UlpStreamingInfo info = parser.parseStream(context, new ByteArrayInputStream(MPD.getBytes(StandardCharsets.UTF_8)), url, new ArrayList<>());

        assertEquals(0, info.getVideoPlaylists().size());
        assertEquals(1, info.getAudioPlaylists().size());
    }

    private static List<String> urls(IPlaylist playlist) {
        return playlist.getChunks().stream().map(ChunkElement::getUrl).collect(Collectors.toList());
    }
}
