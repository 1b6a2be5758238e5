/*
 * Pairs a set of ChunksWithVideoAndContext with a go-back-to-live offset in milliseconds so both
 * travel as one value. The set is stored and returned as given.
 */
package com.meldedor.jmeter.plugin.hls.util;

import com.meldedor.jmeter.plugin.hls.dto.ChunksWithVideoAndContext;

import java.util.Set;

public class ChunksWithVideoAndContextAndGoBackToLiveOffsetInMs {
	private Set<ChunksWithVideoAndContext> chunks;
	/**
	 * A boxed Float, so null can be stored and returned.
	 */
	private Float goBackToLiveOffsetInMs;
	
	public ChunksWithVideoAndContextAndGoBackToLiveOffsetInMs(Set<ChunksWithVideoAndContext> chunks, Float goBackToLiveOffsetInMs) {
		this.chunks = chunks;
		this.goBackToLiveOffsetInMs = goBackToLiveOffsetInMs;
	}
	
	public Set<ChunksWithVideoAndContext> getChunks() {
		return chunks;
	}
	public Float getGoBackToLiveOffsetInMs() {
		return goBackToLiveOffsetInMs;
	}

}
