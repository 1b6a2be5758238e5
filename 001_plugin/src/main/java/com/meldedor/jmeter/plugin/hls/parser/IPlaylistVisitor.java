/*
 * Visitor over cached manifests with one method per format: HLS playlist, DASH presentation
 * description and Smooth Streaming manifest. Each method gets the sampler context, and
 * HLSPlaylist.accept calls visitPlaylist.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.dash.parser.MediaPresentationDescriptionCacheElement;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.smooth.parser.SsManifestCacheElement;

public interface IPlaylistVisitor {
	void visitPlaylist(HLSPlaylist playlist, HLSSampler.Context ctx);
	void visitDashManifest(MediaPresentationDescriptionCacheElement mediaPresentationDescriptionCacheElement, HLSSampler.Context ctx);
	void visitSmoothManifest(SsManifestCacheElement ssManifestCacheElement, HLSSampler.Context ctx);
}
