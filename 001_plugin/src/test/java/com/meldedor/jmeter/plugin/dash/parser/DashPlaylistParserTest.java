/*
 * Exercises the DASH path from factory to playlists. The factory picks DashPlaylistParser, and
 * parseStream turns in-memory MPD text into UlpStreamingInfo, whose chunk URLs and durations are
 * checked. Further tests cover the sampler's stream ids filtering adaptation sets, byte-range
 * representations adding up to their period, and SegmentTemplateDashParsingUtils deriving a live
 * segment count from the clock.
 */
package com.meldedor.jmeter.plugin.dash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.meldedor.jmeter.plugin.dash.parser.utils.SegmentTemplateDashParsingUtils;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescription;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.MediaPresentationDescriptionParser;
import com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd.Period;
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** MPDs parsed by the DASH parser of ProtocolParserFactory (MPD: one period, a video set of two SegmentTemplate representations and an audio set), and the segment count of a live one. */
public class DashPlaylistParserTest {
    /**
     * Worked numbers: video segments last 4000/1000 = 4 s and audio segments 192000/48000 = 4 s,
     * so the 12 s presentation gives 3 media segments each, plus one init segment.
     */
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

    /** A live MPD (format argument: its availabilityStartTime) of 2 s SegmentTemplate segments. */
    public static final String LIVE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" availabilityStartTime=\"%s\""
            + " minimumUpdatePeriod=\"PT2S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
            + " <Period id=\"p0\" start=\"PT0S\">\n"
            + "  <AdaptationSet id=\"1\" mimeType=\"video/mp4\">\n"
            + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" startNumber=\"1\""
            + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>\n"
            + "   <Representation id=\"v1\" bandwidth=\"800000\"/>\n"
            + "  </AdaptationSet>\n"
            + " </Period>\n"
            + "</MPD>\n";

    @Test
    void parsesStaticMpd() throws Exception {
        URL url = new URL("http://127.0.0.1/vod/manifest.mpd");
        HLSSampler.Context context = new HLSSampler.Context();
        HttpWebClient<?, ?, ?, ?, ?, ?> web = new HttpWebClient<>(HttpClientFactory.createHttpClient(context, false),
                null, null, null, null, 5000, 5000);
        // With AUTO, the path ending in .mpd makes detectProtocol choose MPEG_DASH, and
        // createParser stores that protocol in the context.
        IParser parser = ProtocolParserFactory.createParser(StreamType.AUTO, url, web, CountingSampleResultNotifier.getInstance(), context);
        assertInstanceOf(DashPlaylistParser.class, parser);

        // The empty list receives any request results made while parsing.
        UlpStreamingInfo info = parser.parseStream(context, new ByteArrayInputStream(MPD.getBytes(StandardCharsets.UTF_8)), url, new ArrayList<>());

        String base = "http://127.0.0.1/vod/";
        assertEquals(2, info.getVideoPlaylists().size());
        // The expected lists fix both the order and the content: the init segment first, then
        // numbers 1 to 3 from startNumber; the first video playlist follows v1, the first
        // representation.
        assertEquals(List.of(base + "v1/init.mp4", base + "v1/1.m4s", base + "v1/2.m4s", base + "v1/3.m4s"), urls(info.getVideoPlaylists().get(0)));
        assertEquals(List.of(base + "v2/init.mp4", base + "v2/1.m4s", base + "v2/2.m4s", base + "v2/3.m4s"), urls(info.getVideoPlaylists().get(1)));
        // Index 1 is the first media chunk (index 0 is the init segment): 4000 ticks / timescale
        // 1000 = 4.0 s.
        assertEquals(4.0f, info.getVideoPlaylists().get(1).getChunks().get(1).getDuration());
        assertEquals(1, info.getAudioPlaylists().size());
        // The audio template has no startNumber and still starts at 1, and $Number%03d$ pads 1 to
        // 001.
        assertEquals(List.of(base + "audio/init.mp4", base + "audio/001.m4s", base + "audio/002.m4s", base + "audio/003.m4s"),
                urls(info.getAudioPlaylists().values().iterator().next()));
    }

    @Test
    void streamIdsOfTheSamplerSelectTheAdaptationSets() throws Exception {
        URL url = new URL("http://127.0.0.1/vod/manifest.mpd");
        HLSSampler sampler = new HLSSampler();
        // Stream id "2" names the audio AdaptationSet, so only audio should survive: 0 video
        // playlists and 1 audio playlist.
        sampler.setStreamIds("2");
        HLSSampler.Context context = sampler.createContext();
        // No web client is passed, so this test relies on the MPD parsing without a download.
        IParser parser = ProtocolParserFactory.createParser(StreamType.MPEG_DASH, url, null, CountingSampleResultNotifier.getInstance(), context);

        UlpStreamingInfo info = parser.parseStream(context, new ByteArrayInputStream(MPD.getBytes(StandardCharsets.UTF_8)), url, new ArrayList<>());

        assertEquals(0, info.getVideoPlaylists().size());
        assertEquals(1, info.getAudioPlaylists().size());
    }

    /** Byte-range chunks of a 5 s period cover it: a SegmentBase representation, and a BaseURL one on demand. */
    @Test
    void byteRangeChunksCoverThePeriod() throws Exception {
        // The first %s fills the profile and the second fills the segment information inside the
        // representation.
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT5S\""
                + " minBufferTime=\"PT2S\" maxSubsegmentDuration=\"PT0.5S\" profiles=\"urn:mpeg:dash:profile:%s:2011\">"
                + "<Period id=\"p0\"><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v1\" bandwidth=\"80000\">"
                + "<BaseURL>v1.mp4</BaseURL>%s</Representation></AdaptationSet></Period></MPD>";
        URL url = new URL("http://127.0.0.1:9/vod/manifest.mpd");
        // Case one is a live-profile SegmentBase with an index range; case two is an on-demand
        // representation with only a BaseURL.
        for (String[] profileAndSegments : new String[][] {{"isoff-live", "<SegmentBase indexRange=\"800-999\"/>"}, {"isoff-on-demand", ""}}) {
            HLSSampler.Context context = new HLSSampler.Context();
            IParser parser = ProtocolParserFactory.createParser(StreamType.MPEG_DASH, url, new HttpWebClient<>(
                    HttpClientFactory.createHttpClient(context, false), null, null, null, null, 5000, 5000), CountingSampleResultNotifier.getInstance(), context);
            // The cast hands the two strings to String.format as its two arguments.
            byte[] manifest = String.format(mpd, (Object[]) profileAndSegments).getBytes(StandardCharsets.UTF_8);

            List<ChunkElement> chunks = parser.parseStream(context, new ByteArrayInputStream(manifest), url, new ArrayList<>())
                    .getVideoPlaylists().get(0).getChunks();

            // However the 5 s is split into chunks, the durations must add up to it; the 1e-3
            // tolerance absorbs float rounding, and the profile name labels a failure.
            assertEquals(5.0, chunks.stream().mapToDouble(ChunkElement::getDuration).sum(), 1e-3, profileAndSegments[0]);
        }
    }

    /** The segment count of a live SegmentTemplate derives its position from the clock: the live edge less the delay. */
    @Test
    void segmentTemplateCountFollowsTheLiveEdge() throws Exception {
        // Setting the availability start 300 s ago puts the live edge at 300 / 2 = 150 segments.
        String live = String.format(LIVE, Instant.now().minusSeconds(300));
        // The MPD is parsed directly, bypassing the factory, so that the segment count can be
        // taken from its first period and representation.
        MediaPresentationDescription mpd = new MediaPresentationDescriptionParser(Map.of()).parse("http://127.0.0.1/live/manifest.mpd",
                new ByteArrayInputStream(live.getBytes(StandardCharsets.UTF_8)));
        Period period = mpd.getPeriod(0);

        int count = new SegmentTemplateDashParsingUtils().getSegmentCount(mpd, period, period.adaptationSets.get(0).representations.get(0),
                2000, 0, new HLSSampler.Context(), "", -1);

        // 150 segments of 2 s since the availability start, less a delay of 4 times the 2 s minimum buffer time
        assertEquals(146, count, 1);
    }

    /**
     * Returns the chunk URLs in playlist order, init segment included, so whole ordered lists can
     * be compared.
     */
    private static List<String> urls(IPlaylist playlist) {
        return playlist.getChunks().stream().map(ChunkElement::getUrl).collect(Collectors.toList());
    }
}
