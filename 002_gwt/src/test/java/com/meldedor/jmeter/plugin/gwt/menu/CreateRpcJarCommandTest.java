/*
 * Swing tests that drive wizard pages by finding their components in the window tree and clicking
 * buttons by their text, all on the event thread through invokeAndWait. The first walks the jar
 * wizard to its end and checks that the jar holds both class files stored under their bare names.
 * The second checks that the application jars page copies a plain file but not a folder whose name
 * ends in .jar.
 */
package com.meldedor.jmeter.plugin.gwt.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardDialog;
import com.meldedor.jmeter.plugin.gwt.cjw.WizardPage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;
import org.apache.jorphan.gui.JLabeledTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Help menu's wizard command: its pages walked to the end pack a folder's class files into a jar. The application
 * jars page copies the files of a folder, not its sub-folders.
 */
class CreateRpcJarCommandTest {

    @Test
    void wizardPacksTheClassFilesOfAFolder(@TempDir Path dir) throws Exception {
        // One nested and one top-level class file show that folder paths are dropped: a/b/C.class
        // is stored in the jar as C.class.
        Files.createDirectories(dir.resolve("a/b"));
        Files.write(dir.resolve("a/b/C.class"), new byte[] { 1, 2 });
        Files.write(dir.resolve("D.class"), new byte[] { 3 });
        // A one-element array lets the lambda pass the jar path out of the event thread.
        String[] jar = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            new CreateRpcJarCommand().doAction(new ActionEvent(new JMenuItem(), ActionEvent.ACTION_PERFORMED, ""));
            // After doAction the dialog is open, so it is found among the visible windows.
            WizardDialog dialog = (WizardDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof WizardDialog && w.isVisible()).findFirst().get();
            FilePanelEntry folder = find(dialog, FilePanelEntry.class).get(0);
            // The directory field's parent is the page, itself a ChangeListener; calling
            // stateChanged lets the page take up the new folder before Next is pressed.
            folder.setFilename(dir.toString());
            ((ChangeListener) folder.getParent()).stateChanged(new ChangeEvent(folder));
            button(dialog, "Next >").doClick();
            // The first labelled text field on the second page holds the path of the jar that
            // Finish writes.
            jar[0] = find(dialog, JLabeledTextField.class).get(0).getText();
            button(dialog, "Finish").doClick();
            // Finish must close and dispose the dialog.
            assertFalse(dialog.isDisplayable());
        });
        File file = new File(jar[0]);
        try (ZipFile zip = new ZipFile(file)) {
            Set<String> names = new TreeSet<>();
            zip.stream().forEach(entry -> names.add(entry.getName()));
            assertEquals(Set.of("C.class", "D.class"), names);
        } finally {
            file.delete();
        }
    }

    @Test
    void applicationJarsPageCopiesFilesNotFolders(@TempDir Path app) throws Exception {
        Files.write(app.resolve("a.jar"), new byte[] { 1 });
        // A directory named b.jar shows that the .jar ending is not enough: only files are copied.
        Files.createDirectories(app.resolve("b.jar"));
        boolean[] next = new boolean[1];
        // the page's folder names are hidden (empty): the application folder is its own lib folder, the copy lands in
        // the working directory under the application's name
        File target = new File(app.getFileName().toString());
        try {
            SwingUtilities.invokeAndWait(() -> {
                // A bare dialog with the page under test and an empty second page, so Next has a
                // page to go to.
                WizardDialog dialog = new WizardDialog(null, "");
                ComputeApplicationJarsWizardStep1 page = new ComputeApplicationJarsWizardStep1(dialog, "1", "");
                dialog.addPage(page);
                dialog.addPage(new WizardPage("2", ""));
                dialog.start();
                FilePanelEntry folder = find(page, FilePanelEntry.class).get(0);
                folder.setFilename(app.toString());
                page.stateChanged(new ChangeEvent(folder));
                // Next is enabled only once the page has accepted the folder.
                next[0] = button(dialog, "Next >").isEnabled();
                dialog.dispose();
            });
            assertTrue(next[0]);
            assertTrue(new File(target, "a.jar").isFile());
            assertFalse(new File(target, "b.jar").exists());
        } finally {
            // Removes the copied folder from the working directory even when an assertion fails.
            FileUtils.deleteDirectory(target);
        }
    }

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Depth-first search of the component tree: a match is listed before matches inside it, so
     * get(0) takes the first one met.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
