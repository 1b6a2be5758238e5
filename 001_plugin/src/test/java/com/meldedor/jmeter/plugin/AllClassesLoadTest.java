/*
 * Walks the compiled classes directory and loads each class with initialization. It collects every
 * failure and reports them all in one assertion rather than stopping at the first.
 */
package com.meldedor.jmeter.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every class of the plug-in jar loads and runs its static initializer. */
class AllClassesLoadTest {

	@Test
	void everyClassInitialises() throws Exception {
		// The path is relative, so the test must run with the module root as its working
		// directory.
		Path classes = Paths.get("target", "classes");
		List<String> failures = new ArrayList<>();
		int count = 0;
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				String name = classes.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
				count++;
				try {
					// Passing true runs static initializers, and catching Throwable also records
					// ExceptionInInitializerError and NoClassDefFoundError.
					Class.forName(name, true, getClass().getClassLoader());
				} catch (Throwable t) {
					failures.add(name + ": " + t);
				}
			}
		}
		// Stops the test passing with nothing checked when the directory holds no class files.
		assertTrue(count > 0, "no class found");
		assertTrue(failures.isEmpty(), String.join("\n", failures));
	}
}
