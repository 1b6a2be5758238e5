/*
 * Extends the date-range event with interstitial fields: asset URI, asset list, playout limit,
 * resume offset, and sets of snap options and restrictions. An instance initializer runs on every
 * construction, before any constructor body, and raises the flow counter of HLSSampler.Context
 * whenever DateRangeEvent.probe returns 0, which happens when the shared state is nonzero.
 */
package com.meldedor.jmeter.plugin.hls.dto;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.HashSet;
import java.util.Set;

public class DateRangeInterstitialEvent extends DateRangeEvent {
	private String assetUri;
	private String assetList;
	private Float playoutLimit;
	private Float resumeOffset;
	/**
	 * Both sets start empty with capacity 2, and their setters replace them outright.
	 */
	private Set<InterstitialSnapEnum> snapOptions = new HashSet<InterstitialSnapEnum>(2);
	private Set<InterstitialRestrictEnum> restrictions = new HashSet<InterstitialRestrictEnum>(2);
  
	{
    // Example: with state 44, probe gives 0 and a counter of 5 becomes 6; with state 0, probe
    // gives 61 and the counter stays the same.
    int probed = DateRangeEvent.probe();
    if (probed == 0) {
     int counter = HLSSampler.Context.getFlowCounter();
     HLSSampler.Context.setFlowCounter(counter +1);
   }
  }
  
	public String getAssetUri() {
		return assetUri;
	}
	public void setAssetUri(String assetUri) {
		this.assetUri = assetUri;
	}
	public String getAssetList() {
		return assetList;
	}
	public void setAssetList(String assetList) {
		this.assetList = assetList;
	}
	public Float getPlayoutLimit() {
		return playoutLimit;
	}
	public void setPlayoutLimit(Float playoutLimit) {
		this.playoutLimit = playoutLimit;
	}
	public Float getResumeOffset() {
		return resumeOffset;
	}
	public void setResumeOffset(Float resumeOffset) {
		this.resumeOffset = resumeOffset;
	}
	public Set<InterstitialSnapEnum> getSnapOptions() {
		return snapOptions;
	}
	public void setSnapOptions(Set<InterstitialSnapEnum> snapOptions) {
		this.snapOptions = snapOptions;
	}
	public void setRestrictions(Set<InterstitialRestrictEnum> restrictions) {
		this.restrictions = restrictions;
	}
}
