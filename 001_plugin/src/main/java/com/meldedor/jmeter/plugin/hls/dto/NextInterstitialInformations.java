/*
 * Pairs the start time of the next interstitial with its set of asset URIs. Both are fixed at
 * construction and read through getters, and the set is kept exactly as passed in.
 */
package com.meldedor.jmeter.plugin.hls.dto;

import java.util.Set;

public class NextInterstitialInformations {
	private long startTime;
	private Set<String> assetUris;
	
	public NextInterstitialInformations(long startTime, Set<String> assetUris) {
		this.startTime = startTime;
		this.assetUris = assetUris;
	}

	public long getStartTime() {
		return startTime;
	}

	public Set<String> getAssetUris() {
		return assetUris;
	}

}
