package com.meldedor.jmeter.plugin.gwt.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldedor.jmeter.plugin.gwt.cjw.WizardDialog;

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

import org.apache.jorphan.gui.JLabeledTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Help menu's wizard command: its pages walked to the end pack a folder's class files into a jar. */
class CreateRpcJarCommandTest {

    @Test
    void wizardPacksTheClassFilesOfAFolder(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("a/b"));
        Files.write(dir.resolve("a/b/C.class"), new byte[] { 1, 2 });
        Files.write(dir.resolve("D.class"), new byte[] { 3 });
        String[] jar = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            new CreateRpcJarCommand().doAction(new ActionEvent(new JMenuItem(), ActionEvent.ACTION_PERFORMED, ""));
            WizardDialog dialog = (WizardDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof WizardDialog && w.isVisible()).findFirst().get();
            FilePanelEntry folder = find(dialog, FilePanelEntry.class).get(0);
            folder.setFilename(dir.toString());
            ((ChangeListener) folder.getParent()).stateChanged(new ChangeEvent(folder));
            button(dialog, "Next >").doClick();
            jar[0] = find(dialog, JLabeledTextField.class).get(0).getText();
            button(dialog, "Finish").doClick();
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

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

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
