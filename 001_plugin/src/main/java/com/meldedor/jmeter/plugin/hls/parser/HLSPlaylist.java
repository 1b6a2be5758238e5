/*
 * Holds a parsed HLS playlist with HLS-specific state on top of Playlist: media sequence, version,
 * discontinuity sequence with keys, end time, time offset, start and resume offsets, pending
 * interstitials and date-range events. accept passes the object to IPlaylistVisitor.visitPlaylist,
 * which copies these values into the sampler context. The getters return the stored references, so
 * the queue and map are shared with whoever built the playlist.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.hls.dto.DateRangeEvent;
import com.meldedor.jmeter.plugin.hls.dto.NextInterstitialInformations;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.SampleType;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class HLSPlaylist extends Playlist implements CacheElement {

	private long sequenceNumber = 0;
	private long timeOffset = 0;
	private int version = 0;
	private Long discontinuitySequence;
	private Set<String> keys;
	private Long endTime;

	/**
	 * -1 marks an absent start position, and PlaylistVisitorImpl applies it only when it is
	 * greater than -1.
	 */
	private long startPosition;
	private SampleType sampleType;

	/**
	 * Shared with the caller; PlaylistVisitorImpl copies it before polling, so visiting leaves
	 * this queue intact.
	 */
	private BlockingQueue<NextInterstitialInformations> pendingInterstitials;
	private boolean interstitialsEnabled;
	private Map<String, DateRangeEvent> dateRangeEvents;
	/**
	 * Like startPosition, -1 means absent, and the visitor uses it only together with a start
	 * position above -1.
	 */
	private long resumeOffset;
	public HLSPlaylist(URL url, List<ChunkElement> chunkList, boolean cache, long duration,
			String sampleLabel, Integer playerId, Float videoqualitybitrate, boolean isMasterPlaylist,
			String playlistIdString, boolean isLive, String mimeType, long lastWebRequestSentTimestamp,
			long lastWebRequestSamplerNumber, long sequenceNumber, int version, Long discontinuitySequence,
			Set<String> keys, Long endTime, long timeOffset, Long startPosition,
			BlockingQueue<NextInterstitialInformations> pendingInterstitials, SampleType type,
			boolean interstitialsEnabled, Map<String, DateRangeEvent> dateRangeEvents, Long resumeOffset) {
		
		super(url, chunkList, cache, duration, sampleLabel, playerId, videoqualitybitrate, isMasterPlaylist,
				playlistIdString, isLive, mimeType, lastWebRequestSentTimestamp);
		
		this.sequenceNumber = sequenceNumber;
		this.version = version;
		this.discontinuitySequence = discontinuitySequence;
		this.keys = keys;
		this.endTime = endTime;
		this.timeOffset = timeOffset;
		// startPosition and resumeOffset arrive as Long and are unboxed into long fields, so
		// passing null throws NullPointerException.
		this.startPosition = startPosition;
		this.pendingInterstitials = pendingInterstitials;
		this.sampleType = type;
		this.interstitialsEnabled = interstitialsEnabled;
		this.dateRangeEvents = dateRangeEvents;
		this.resumeOffset = resumeOffset;
		
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public long getTimeOffset() {
		return timeOffset;
	}

	public Long getDiscontinuitySequence() {
		return discontinuitySequence;
	}

	public Set<String> getKeys() {
		return keys;
	}

	public Long getEndTime() {
		return endTime;
	}

	public int getVersion() {
		return version;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public SampleType getSampleType() {
		return sampleType;
	}

	public BlockingQueue<NextInterstitialInformations> getPendingInterstitials() {
		return pendingInterstitials;
	}

	@Override
	public void accept(IPlaylistVisitor visitor, HLSSampler.Context ctx) {
		// Double dispatch: this type selects the visitor's HLS method, so the caller needs no type
		// check.
		visitor.visitPlaylist(this, ctx);
	}

	public boolean interstitialsEnabled() {
		return interstitialsEnabled;
	}

	public Map<String, DateRangeEvent> getDateRangeEvents() {
		return dateRangeEvents;
	}

	public long getResumeOffset() {
		return resumeOffset;
	}
}
