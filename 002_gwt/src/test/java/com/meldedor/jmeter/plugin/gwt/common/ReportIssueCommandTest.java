package com.meldedor.jmeter.plugin.gwt.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Help menu's report-issue command writes its ZIP for a JMeter home. */
class ReportIssueCommandTest {

    @Test
    void writesItsZip(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("lib/ext"));
        JMeterUtils.setJMeterHome(home.toString());
        File dir = new File("").getAbsoluteFile();
        List<String> before = Arrays.asList(dir.list());

        new ReportIssueCommand().doAction(null);

        // the folder names of its string table are hidden (empty), so the ZIP lands in the working directory
        List<File> written = new ArrayList<>();
        for (File f : dir.listFiles()) {
            if (!before.contains(f.getName())) {
                written.add(f);
            }
        }
        assertEquals(1, written.size(), written.toString());
        try (ZipFile zip = new ZipFile(written.get(0))) {
            zip.size();
        } finally {
            written.get(0).delete();
        }
    }
}
