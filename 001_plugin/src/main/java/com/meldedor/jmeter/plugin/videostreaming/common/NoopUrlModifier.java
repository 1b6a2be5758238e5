/*
 * URLModifier that leaves URLs untouched: both methods return their argument, and one shared
 * instance is available through getInstance.
 */
package com.meldedor.jmeter.plugin.videostreaming.common;

import java.net.URL;

public class NoopUrlModifier implements URLModifier {

	private static final NoopUrlModifier INSTANCE = new NoopUrlModifier();
	
	public static NoopUrlModifier getInstance() {
		return INSTANCE;
	}
	
	NoopUrlModifier() {
	}
	
	@Override
	public URL addCacheBuster(URL url) {
		return url;
	}

	@Override
	public URL stripCacheBuster(URL url) {
		return url;
	}

}
