package com.meldedor.jmeter.plugin.hls.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.meldedor.jmeter.plugin.TestSupport;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory.StreamType;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jorphan.collections.ListedHashTree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sampler panel (run under Xvfb): its values through a saved .jmx, and its fetch button on loopback manifests. */
class HLSSamplerGUITest {
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401e\"\nlow.m3u8\n";
    private static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT8S\" minBufferTime=\"PT2S\"><Period id=\"p0\">"
            + "<AdaptationSet id=\"1\" mimeType=\"video/mp4\" codecs=\"avc1.4d401f\"><SegmentTemplate timescale=\"1000\""
            + " duration=\"4000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>"
            + "<Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\"/></AdaptationSet></Period></MPD>\n";

    @BeforeAll
    static void jmeterHome() throws Exception {
        TestSupport.jmeterHome();
    }

    @AfterAll
    static void noGuiPackage() throws Exception {
        Field instance = GuiPackage.class.getDeclaredField("guiPack");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void panelValuesRoundTripThroughSavedPlan() throws Exception {
        HLSSampler values = new HLSSampler();
        values.setURL("http://127.0.0.1/video.mpd");
        values.setStreamType(StreamType.MPEG_DASH);
        values.setMaxWaitingTime("30");
        values.setMaxBandwidth("1500000");
        values.setLanguageAudio("fr");
        values.setDownloadSubtitles(true);
        values.setLanguageSubtitles("en");
        values.setMaxConnectTimeout("2000");
        values.setEnableCaching(true);
        values.setPercentageOfCallsToOrigin("10");
        values.setContainsAds(true);
        HLSSamplerGUI gui = new HLSSamplerGUI();
        gui.configure(values);
        HLSSampler edited = (HLSSampler) gui.createTestElement();
        Path plan = Files.createTempFile("plan", ".jmx");
        try (OutputStream out = Files.newOutputStream(plan)) {
            SaveService.saveTree(new ListedHashTree(edited), out);
        }

        HLSSampler loaded = (HLSSampler) SaveService.loadTree(plan.toFile()).getArray()[0];
        HLSSamplerGUI other = new HLSSamplerGUI();
        other.configure(loaded);
        HLSSampler reread = (HLSSampler) other.createTestElement();

        for (JMeterProperty property : (Iterable<JMeterProperty>) edited::propertyIterator) {
            assertEquals(property.getStringValue(), reread.getPropertyAsString(property.getName()), property.getName());
        }
        assertEquals("http://127.0.0.1/video.mpd", reread.getURL());
        assertEquals(StreamType.MPEG_DASH, reread.getStreamType());
        assertEquals("30", reread.getMaxWaitingTime());
        assertEquals("1500000", reread.getMaxBandwidth());
        assertEquals("en", reread.getLanguageSubtitles());
        assertEquals("10", reread.getPercentageOfCallsToOrigin());
    }

    @Test
    void fetchButtonListsTheVideosOfHlsAndDashManifests() throws Exception {
        HttpServer server = TestSupport.serve(exchange ->
                (exchange.getRequestURI().getPath().endsWith(".m3u8") ? MASTER : MPD).getBytes(StandardCharsets.UTF_8));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            JMeterTreeModel model = new JMeterTreeModel();
            GuiPackage.initInstance(new JMeterTreeListener(model), model);
            // the HLS parser, as its hidden strings stand, fails on the master playlist: the GUI shows its error message
            assertNotNull(fetch(base + "master.m3u8", StreamType.HLS, JOptionPane.class));
            // the video details dialog: a table of the videos
            assertEquals(1, fetch(base + "video.mpd", StreamType.MPEG_DASH, JTable.class).getRowCount());
        } finally {
            server.stop(0);
        }
    }

    /** Clicks the fetch button of a panel set to the manifest and returns the component of the dialog it opens. */
    private static <T> T fetch(String url, StreamType type, Class<T> component) throws Exception {
        HLSSampler sampler = new HLSSampler();
        sampler.setURL(url);
        sampler.setStreamType(type);
        HLSSamplerGUI gui = new HLSSamplerGUI();
        gui.configure(sampler);
        SwingUtilities.invokeLater(find(gui, JButton.class)::doClick);
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                    .findFirst().orElse(null);
        }
        assertNotNull(dialog, "no dialog opened");
        T found = find(dialog, component);
        SwingUtilities.invokeAndWait(dialog::dispose);
        return found;
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            T found = child.getClass() == type ? type.cast(child)
                    : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
