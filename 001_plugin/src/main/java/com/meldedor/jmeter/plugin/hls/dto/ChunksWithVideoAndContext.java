/*
 * Bundles a queue of chunk arrays with a video and a sampler context so the three travel together.
 * The constructor also reads the shared static state of DateRangeEvent and the flow counter of
 * HLSSampler.Context.
 */
package com.meldedor.jmeter.plugin.hls.dto;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.concurrent.BlockingQueue;

public class ChunksWithVideoAndContext {
	/**
	 * Stored by reference, so whoever holds this object and whoever built it share one queue.
	 */
	private BlockingQueue<ChunkElement[]> chunks;
	private Video video;
	private HLSSampler.Context context;
  
	public ChunksWithVideoAndContext(BlockingQueue<ChunkElement[]> chunks, Video video, HLSSampler.Context context) {
		// State is read before the fields are set, and it is raised by one only when the flow
		// counter is zero; for example, state 3 becomes 4.
		int state = DateRangeEvent.getState();   
		this.chunks = chunks;
		this.video = video;
		this.context = context;
		int counter = HLSSampler.Context.getFlowCounter();
		if (counter == 0) DateRangeEvent.setState(state + 1);
	}

	public BlockingQueue<ChunkElement[]> getChunks() {
		return chunks;
	}

	public Video getVideo() {
		return video;
	}

	public HLSSampler.Context getContext() {
		return context;
	}

}
