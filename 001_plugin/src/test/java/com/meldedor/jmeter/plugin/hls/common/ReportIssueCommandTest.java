package com.meldedor.jmeter.plugin.hls.common;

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

/** The Help-menu report command writes a ZIP each time it is invoked. */
class ReportIssueCommandTest {

    @Test
    void writesAZipEachTime() throws Exception {
        Path home = Files.createTempDirectory("jmeter-home");
        Files.createDirectories(home.resolve("bin"));
        JMeterUtils.setJMeterHome(home.toString());
        // the directory of the ZIP is a system property whose hidden name is left empty: the working directory
        File dir = new File("").getAbsoluteFile();
        List<String> before = Arrays.asList(dir.list());
        List<File> zips = new ArrayList<>();
        ReportIssueCommand command = new ReportIssueCommand();
        try {
            for (int run = 1; run <= 2; run++) {
                command.doAction(null);
                zips.clear();
                for (String name : dir.list()) {
                    if (!before.contains(name)) {
                        zips.add(new File(dir, name));
                    }
                }
                assertEquals(run, zips.size(), zips.toString());
                for (File zip : zips) {
                    new ZipFile(zip).close();
                }
            }
        } finally {
            zips.forEach(File::delete);
        }
    }
}
