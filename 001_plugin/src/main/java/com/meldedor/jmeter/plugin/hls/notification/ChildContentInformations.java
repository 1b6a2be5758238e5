/*
 * Pairs a video streaming sample result with a sampler context. Both are fixed at construction and
 * read through getters, with no setters.
 */
package com.meldedor.jmeter.plugin.hls.notification;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

public class ChildContentInformations {
	private VideoStreamingSampleResult result;
	private HLSSampler.Context context;
	
	public ChildContentInformations(VideoStreamingSampleResult result,
			HLSSampler.Context context) {
		this.result = result;
		this.context = context;
	}
	
	public VideoStreamingSampleResult getResult() {
		return result;
	}
	public HLSSampler.Context getContext() {
		return context;
	}
	
	
}
