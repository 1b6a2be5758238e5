/*
 * Lets a Smooth Streaming manifest be stored as a CacheElement and handled through the playlist
 * visitor. The constructor passes every argument straight to SsManifest. accept hands the manifest
 * and the sampler context to visitSmoothManifest. A static two-slot String array is created at
 * class load if none is set; it is reached through a static getter and setter.
 */
package com.meldedor.jmeter.plugin.smooth.parser;

import com.meldedor.jmeter.plugin.hls.dep.exo2.source.smoothstreaming.manifest.SsManifest;
import com.meldedor.jmeter.plugin.hls.parser.CacheElement;
import com.meldedor.jmeter.plugin.hls.parser.IPlaylistVisitor;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

public class SsManifestCacheElement extends SsManifest implements CacheElement {

	/**
	 * Static, so one array is shared by all instances and is not tied to any manifest.
	 */
	private static String [] cachedStrings;
	
	static {
		if (getCachedStrings() == null) {
			setCachedStrings(new String[2]);
		}
	}
	
	public SsManifestCacheElement(int majorVersion, int minorVersion, long duration, long dvrWindowLength, int lookAheadCount,
	      boolean isLive, ProtectionElement protectionElement, StreamElement[] streamElements) {
		super(majorVersion, minorVersion, duration, dvrWindowLength, lookAheadCount, isLive, protectionElement, streamElements);
	}

	@Override
	public void accept(IPlaylistVisitor visitor, HLSSampler.Context ctx) {
		// Double dispatch: the visitor picks the smooth-manifest handling without the caller
		// checking the concrete type.
		visitor.visitSmoothManifest(this, ctx);
	}

	public static void setCachedStrings(String [] cachedStrings) {
		SsManifestCacheElement.cachedStrings = cachedStrings;
	}

	public static String [] getCachedStrings() {
		return cachedStrings;
	}
}
