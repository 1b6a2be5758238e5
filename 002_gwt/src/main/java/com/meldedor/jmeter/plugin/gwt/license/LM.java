package com.meldedor.jmeter.plugin.gwt.license;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.jmeter.threads.JMeterContextService.ThreadCounts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licence manager. This code ships no licence and no licence format, so no
 * licence is ever installed and every usage gate answers "not allowed".
 */
public final class LM {
	private static final Logger log = LoggerFactory.getLogger(LM.class);
	private static final LM INSTANCE = new LM();
	private final AtomicBoolean reported = new AtomicBoolean();

	private LM() {
	}

	public static LM getInstance() {
		return INSTANCE;
	}

	public void verify() {
		lookUpLicence();
	}

	public void check() {
		lookUpLicence();
	}

	public void validate() {
		lookUpLicence();
	}

	public void initialize() {
		lookUpLicence();
	}

	public void checkLicense() {
		lookUpLicence();
	}

	public boolean isAllowed(AtomicInteger calls, int threads) {
		return lookUpLicence();
	}

	public boolean isValid(AtomicInteger calls, int threads) {
		return lookUpLicence();
	}

	public boolean isUsageAllowed(AtomicInteger calls, int threads) {
		return lookUpLicence();
	}

	public void onTestStarted(ThreadCounts counts) {
		lookUpLicence();
	}

	public void onTestEnded(ThreadCounts counts) {
	}

	/** Returns whether a licence is installed (never), logging its absence once. */
	private boolean lookUpLicence() {
		if (reported.compareAndSet(false, true)) {
			log.warn("No licence is installed: the GWT-RPC processors will refuse to run.");
		}
		return false;
	}
}
