package com.meldedor.jmeter.plugin.hls.sampler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldedor.jmeter.plugin.TestSupport;
import com.meldedor.jmeter.plugin.dash.parser.DashPlaylistParserTest;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory.StreamType;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.ListedHashTree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sampler element in a saved test plan, and in a non-GUI run against a VOD playlist served on loopback. */
class HLSSamplerTest {
    private static final String VOD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    @BeforeAll
    static void jmeterHome() throws Exception {
        TestSupport.jmeterHome();
    }

    @Test
    void savedPlanReloadsTheProperties() throws Exception {
        HLSSampler sampler = new HLSSampler();
        sampler.setName("HLS");
        // as the GUI's configureTestElement does
        sampler.setProperty(TestElement.GUI_CLASS, "com.meldedor.jmeter.plugin.hls.gui.HLSSamplerGUI");
        sampler.setProperty(TestElement.TEST_CLASS, HLSSampler.class.getName());
        sampler.setURL("http://127.0.0.1/live.m3u8");
        sampler.setStreamType(StreamType.MPEG_DASH);
        sampler.setMaxWaitingTime("30");
        sampler.setResumeVideo(true);
        sampler.setCloseToLiveEdge(true);
        sampler.setDashLiveOffset("12");
        sampler.setLanguageAudio("fr");
        sampler.setDownloadSubtitles(true);
        sampler.setHttpVersion("HTTP/2");
        sampler.setContainsAds(true);
        Path plan = Files.createTempFile("plan", ".jmx");
        try (OutputStream out = Files.newOutputStream(plan)) {
            SaveService.saveTree(new ListedHashTree(sampler), out);
        }

        HLSSampler loaded = (HLSSampler) SaveService.loadTree(plan.toFile()).getArray()[0];

        for (JMeterProperty property : (Iterable<JMeterProperty>) sampler::propertyIterator) {
            assertEquals(property.getStringValue(), loaded.getPropertyAsString(property.getName()), property.getName());
        }
        assertEquals(StreamType.MPEG_DASH, loaded.getStreamType());
        assertTrue(loaded.resumeVideo() && loaded.closeToLiveEdge() && loaded.getContainsAds());
        assertEquals("12", loaded.getDashAndSmoothLiveOffsetAsString());
    }

    @Test
    void nonGuiRunReturnsTheSampleResult() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        SampleEvent event = run("/vod.m3u8", StreamType.HLS, 1, requests).get(0);
        assertTrue(event.getResult() instanceof VideoStreamingSampleResult);
        assertTrue(requests.contains("/vod.m3u8"), requests.toString());
    }

    @Test
    void dashVodPlaysThroughTheSampler() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        List<SampleEvent> events = run("/vod/manifest.mpd", StreamType.AUTO, 2, requests);
        VideoStreamingSampleResult result = (VideoStreamingSampleResult) events.get(0).getResult();
        // one media chunk is buffered after the init segments, as the DASH parser stands (see DashPlaylistParserTest)
        assertEquals(List.of("/vod/manifest.mpd", "/vod/v1/init.mp4", "/vod/v1/2.m4s", "/vod/audio/init.mp4"), requests.subList(0, 4));
        // the second playback of the thread finds the variables the first one left
        assertTrue(events.get(1).getResult().isSuccessful(), events.get(1).getResult().getResponseMessage());
        assertTrue(result.isSuccessful(), result.getResponseMessage());
        assertEquals(3, result.getNumberOfRequestsAsInt());
        assertEquals(4.0f, result.getPlayedTimeSeconds());
    }

    private static List<SampleEvent> run(String path, StreamType type, int loops, List<String> requests) throws Exception {
        HttpServer server = TestSupport.serve(exchange -> {
            String p = exchange.getRequestURI().getPath();
            requests.add(p);
            return p.endsWith(".m3u8") ? VOD.getBytes(StandardCharsets.UTF_8)
                    : p.endsWith(".mpd") ? DashPlaylistParserTest.MPD.getBytes(StandardCharsets.UTF_8) : new byte[1880];
        });
        try {
            HLSSampler sampler = new HLSSampler();
            sampler.setName("HLS");
            sampler.setURL("http://127.0.0.1:" + server.getAddress().getPort() + path);
            sampler.setStreamType(type);
            sampler.setMaxWaitingTime("10");
            LoopController loop = new LoopController();
            loop.setLoops(loops);
            loop.setFirst(true);
            loop.initialize();
            ThreadGroup group = new ThreadGroup();
            group.setNumThreads(1);
            group.setRampUp(0);
            group.setSamplerController(loop);
            HashTree tree = new ListedHashTree();
            HashTree threads = tree.add(new TestPlan("plan")).add(group);
            threads.add(sampler);
            threads.add(new Collector());
            Collector.EVENTS.clear();

            StandardJMeterEngine engine = new StandardJMeterEngine();
            engine.configure(tree);
            engine.runTest();
            for (int i = 0; i < 300 && engine.isActive(); i++) {
                Thread.sleep(100);
            }
            return Collector.EVENTS.stream().filter(e -> "HLS".equals(e.getResult().getSampleLabel())).collect(Collectors.toList());
        } finally {
            server.stop(0);
        }
    }

    /** Keeps the sample events of the run. */
    public static class Collector extends AbstractTestElement implements SampleListener {
        static final List<SampleEvent> EVENTS = new CopyOnWriteArrayList<>();

        @Override
        public void sampleOccurred(SampleEvent e) {
            EVENTS.add(e);
        }

        @Override
        public void sampleStarted(SampleEvent e) {
        }

        @Override
        public void sampleStopped(SampleEvent e) {
        }
    }
}
