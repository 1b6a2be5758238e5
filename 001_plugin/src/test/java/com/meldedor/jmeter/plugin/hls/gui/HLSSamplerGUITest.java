/*
 * Drives the sampler's Swing panel three ways and checks what comes out. The first test configures
 * a panel from a filled-in sampler, saves the element it builds to a temporary .jmx with
 * SaveService, loads that into a second panel and compares every property. The other two serve the
 * DASH manifest of DashPlaylistParserTest on a loopback HTTP server. One clicks the fetch button
 * and reads the dialog's table. The other builds a MainFrame so that clicking the advanced
 * bandwidth radio adds a child element to the tree, which is then saved and reopened.
 */
package com.meldedor.jmeter.plugin.hls.gui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldedor.jmeter.plugin.TestSupport;
import com.meldedor.jmeter.plugin.dash.parser.DashPlaylistParserTest;
import com.meldedor.jmeter.plugin.hls.sampler.BandwithParameters;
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
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.jmeter.JMeter;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jorphan.collections.ListedHashTree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sampler panel (run under Xvfb): its values through a saved .jmx, its fetch button on a loopback manifest, and its
 * advanced bandwidth element in JMeter's tree.
 */
class HLSSamplerGUITest {
    /**
     * Runs once for the class, before any panel is built or any plan is saved.
     */
    @BeforeAll
    static void jmeterHome() throws Exception {
        TestSupport.jmeterHome();
    }

    /**
     * GuiPackage.initInstance keeps its instance in the private static field guiPack. Clearing it
     * after every test means a test that never installs one, such as the round trip, does not see
     * the tree model of an earlier test.
     */
    @AfterEach
    void noGuiPackage() throws Exception {
        Field instance = GuiPackage.class.getDeclaredField("guiPack");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Each setter gets a non-default value, so a field that configure or createTestElement drops
     * would show up as a difference after the save and reload.
     */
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

        // getArray()[0] is the sampler, because the saved tree had it as its only top-level key.
        HLSSampler loaded = (HLSSampler) SaveService.loadTree(plan.toFile()).getArray()[0];
        HLSSamplerGUI other = new HLSSamplerGUI();
        other.configure(loaded);
        HLSSampler reread = (HLSSampler) other.createTestElement();

        // The method reference turns propertyIterator into an Iterable for the for-each. Every
        // property the first panel wrote must come back with the same string, and the property
        // name is the failure message.
        for (JMeterProperty property : (Iterable<JMeterProperty>) edited::propertyIterator) {
            assertEquals(property.getStringValue(), reread.getPropertyAsString(property.getName()), property.getName());
        }
        // These typed getters check that the reloaded strings also parse back, for example
        // "MPEG_DASH" back to StreamType.MPEG_DASH.
        assertEquals("http://127.0.0.1/video.mpd", reread.getURL());
        assertEquals(StreamType.MPEG_DASH, reread.getStreamType());
        assertEquals("30", reread.getMaxWaitingTime());
        assertEquals("1500000", reread.getMaxBandwidth());
        assertEquals("en", reread.getLanguageSubtitles());
        assertEquals("10", reread.getPercentageOfCallsToOrigin());
    }

    /**
     * This test needs a GuiPackage with an empty tree model but no main frame. The manifest gives
     * exactly one row, and column 4 holds that row's bandwidths as a List of Long, 800000 and
     * 2400000.
     */
    @Test
    void fetchButtonListsTheVideosOfADashManifest() throws Exception {
        HttpServer server = TestSupport.serve(exchange -> DashPlaylistParserTest.MPD.getBytes(StandardCharsets.UTF_8));
        try {
            JMeterTreeModel model = new JMeterTreeModel();
            GuiPackage.initInstance(new JMeterTreeListener(model), model);
            // the video details dialog: a table of the videos
            JTable table = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/video.mpd", StreamType.MPEG_DASH, JTable.class);
            assertEquals(1, table.getRowCount());
            assertEquals(List.of(800000L, 2400000L), table.getValueAt(0, 4));
        } finally {
            // The server is stopped in finally, with no delay, so a failed assertion does not
            // leave it running.
            server.stop(0);
        }
    }

    /**
     * The command map is filled, and the router is set as the tree listener's action handler, so
     * that selecting a node and clicking the radio run JMeter's own actions. The MainFrame is
     * created on the event thread only for its tree, which select() reaches through
     * GuiPackage.getMainFrame().
     */
    @Test
    void advancedBandwidthAddsItsElementUnderTheSamplerAndSavesIt() throws Exception {
        HttpServer server = TestSupport.serve(exchange -> DashPlaylistParserTest.MPD.getBytes(StandardCharsets.UTF_8));
        try {
            JMeterTreeModel model = new JMeterTreeModel();
            JMeterTreeListener listener = new JMeterTreeListener(model);
            ActionRouter.getInstance().populateCommandMap();
            listener.setActionHandler(ActionRouter.getInstance());
            GuiPackage.initInstance(listener, model);
            GuiPackage gui = GuiPackage.getInstance();
            SwingUtilities.invokeAndWait(() -> new MainFrame(model, listener));
            HLSSampler sampler = (HLSSampler) new HLSSamplerGUI().createTestElement();
            sampler.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/video.mpd");
            sampler.setStreamType(StreamType.MPEG_DASH);
            // In a fresh JMeterTreeModel the root's first child is the test plan, so the sampler
            // is added directly under it.
            select(model.addComponent(sampler, (JMeterTreeNode) ((JMeterTreeNode) model.getRoot()).getChildAt(0)));
            // field() reads the private radio from the panel that JMeter shows for the node just
            // selected.
            JRadioButton advanced = field(gui.getCurrentGui(), "bandwidthAdvancedRadio", JRadioButton.class);
            // The click runs on the event thread. The empty invokeAndWait that follows lets any
            // events the click queued, such as the tree insert and the new selection, run before
            // the asserts.
            SwingUtilities.invokeAndWait(advanced::doClick);
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(advanced.isSelected());

            // the element appears under the sampler, selected, on JMeter's config screen that shows what it holds
            JMeterTreeNode child = (JMeterTreeNode) gui.getCurrentNode();
            assertInstanceOf(BandwithParameters.class, child.getTestElement());
            assertSame(sampler, ((JMeterTreeNode) child.getParent()).getTestElement());
            // find returns the first JTable in a depth-first walk of the config screen. Some row
            // of it must hold the sampler's URL in column 1.
            JTable values = find((Container) gui.getCurrentGui(), JTable.class);
            assertTrue(IntStream.range(0, values.getRowCount()).anyMatch(row -> sampler.getURL().equals(values.getValueAt(row, 1))));

            // convertSubTree turns the tree of GUI nodes into a plain tree of test elements before
            // SaveService writes it, as a save from the menu would.
            Path plan = Files.createTempFile("plan", ".jmx");
            try (OutputStream out = Files.newOutputStream(plan)) {
                SaveService.saveTree(JMeter.convertSubTree(model.getTestPlan(), false), out);
            }
            // Clearing the plan and adding the loaded subtree both run on the event thread.
            // addSubTree must accept the saved bandwidth element without throwing.
            SwingUtilities.invokeAndWait(() -> {
                gui.clearTestPlan();
                assertDoesNotThrow(() -> gui.addSubTree(SaveService.loadTree(plan.toFile())));
            });
            // After the reload the path is root, then test plan, then sampler, and the sampler's
            // first child must again be the bandwidth element. Selecting the sampler must bring
            // the advanced radio back as selected.
            JMeterTreeNode reopened = (JMeterTreeNode) ((JMeterTreeNode) model.getRoot()).getChildAt(0).getChildAt(0);
            assertInstanceOf(BandwithParameters.class, ((JMeterTreeNode) reopened.getChildAt(0)).getTestElement());
            select(reopened);
            assertTrue(field(gui.getCurrentGui(), "bandwidthAdvancedRadio", JRadioButton.class).isSelected());
        } finally {
            server.stop(0);
        }
    }

    /** Selects the node in the tree of the main frame and waits for JMeter to show its screen. */
    private static void select(JMeterTreeNode node) throws Exception {
        // The TreePath is built from the node's path up from the root. The second invokeAndWait
        // runs whatever the selection queued, so the current GUI has been swapped in before select
        // returns.
        SwingUtilities.invokeAndWait(() -> GuiPackage.getInstance().getMainFrame().getTree().setSelectionPath(new TreePath(node.getPath())));
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Only fields declared on the owner's own class are found, since getDeclaredField does not
     * search superclasses. A missing name throws NoSuchFieldException, and a value of the wrong
     * type throws ClassCastException.
     */
    private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }

    /** Clicks the fetch button of a panel set to the manifest and returns the component of the dialog it opens. */
    private static <T> T fetch(String url, StreamType type, Class<T> component) throws Exception {
        HLSSampler sampler = new HLSSampler();
        sampler.setURL(url);
        sampler.setStreamType(type);
        HLSSamplerGUI gui = new HLSSamplerGUI();
        gui.configure(sampler);
        // invokeLater lets the test thread go on polling while the click runs. If the dialog were
        // modal, waiting on the click would block until the dialog closed.
        SwingUtilities.invokeLater(find(gui, JButton.class)::doClick);
        JDialog dialog = null;
        // Polls every 100 ms, up to 100 times (about 10 seconds), for the first JDialog among all
        // windows that is showing.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                    .findFirst().orElse(null);
        }
        assertNotNull(dialog, "no dialog opened");
        T found = find(dialog, component);
        // The found component stays readable after its dialog is disposed, so the caller can still
        // query the table's rows.
        SwingUtilities.invokeAndWait(dialog::dispose);
        return found;
    }

    /**
     * A depth-first search that matches on the exact class (==), so a subclass of type is not
     * returned. It returns null when nothing in the container matches.
     */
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
