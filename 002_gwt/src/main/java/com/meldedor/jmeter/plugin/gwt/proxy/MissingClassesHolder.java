package com.meldedor.jmeter.plugin.gwt.proxy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds missing RPC data
 */
public class MissingClassesHolder {

	private final static MissingClassesHolder INSTANCE = new MissingClassesHolder();

	private Set<String> missingClasses = Collections.synchronizedSet(new HashSet<String>());

	private Set<String> missingDefinitions = Collections.synchronizedSet(new HashSet<String>());

	private MissingClassesHolder() { }

	/**
	 * @return the singleton instance
	 */
	public final static MissingClassesHolder getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds a missing class name.  usually after {@link ClassNotFoundException} is thrown
	 * @param message
	 */
	public void addMissingClass(String message) {
		this.missingClasses.add(message);

	}

	/**
	 * Add a missing definition.  usually after a {@link IncompatibleRemoteServiceException} is thrown.
	 * @param message
	 */
	public void addMissingDefinition(String message) {
		this.missingDefinitions.add(message);
	}

	/**
	 * Clear all missing data
	 */
	public void clear() {
		this.missingClasses.clear();
		this.missingDefinitions.clear();
	}

	/**
	 * @return Missing classes names
	 */
	public Set<String> getMissingClasses() {
		return missingClasses;
	}

	/**
	 * @return Missing definitions names
	 */
	public Set<String> getMissingDefinitions() {
		return missingDefinitions;
	}

	public static boolean flipped;
}
