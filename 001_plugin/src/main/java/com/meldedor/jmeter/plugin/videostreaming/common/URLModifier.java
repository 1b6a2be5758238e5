/*
 * Contract for adding a cache-busting marker to a URL and removing it again.
 */
package com.meldedor.jmeter.plugin.videostreaming.common;

import java.net.URL;

public interface URLModifier {
	URL addCacheBuster(URL url);
	URL stripCacheBuster(URL url);
}
