/*
 * Turns an interstitial date-range event into content ready to play. It checks the event's
 * validity, resolves the asset URLs from an asset-list JSON or a single asset URI, loads each
 * asset's HLS manifest in a fresh sampler context, and queues its chunks. The returned value pairs
 * these contents with the offset the main content moves on by meanwhile. Any failure after the
 * validity check, from a malformed URL to a parse error, becomes a CancelPlaybackException, so the
 * caller gets either all loadable assets or a cancelled event.
 */
package com.meldedor.jmeter.plugin.hls.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.dto.AssetInformations;
import com.meldedor.jmeter.plugin.hls.dto.Assets;
import com.meldedor.jmeter.plugin.hls.dto.ChunksWithVideoAndContext;
import com.meldedor.jmeter.plugin.hls.dto.DateRangeInterstitialEvent;
import com.meldedor.jmeter.plugin.hls.exception.CancelPlaybackException;
import com.meldedor.jmeter.plugin.hls.parser.InterstitialValidityCheckerFactory;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.NoopSampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.sampler.VideoStreamingUtils;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.IPlaylist;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.result.HTTPSampleResultAssetList;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.HeaderManager;

/** Prepares the playback of an interstitial (an EXT-X-DATERANGE ad break). */
public final class InterstitialUtil {
	/**
	 * Unknown JSON properties are ignored, so extra fields in an asset list do not fail the parse
	 * into Assets.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Loads the asset list (X-ASSET-LIST) or the asset (X-ASSET-URI) of the event and returns each asset's video with
	 * its chunks (within X-PLAYOUT-LIMIT) and a context of its own with the sampler's settings, and how far (ms) the
	 * main content moves on meanwhile (X-RESUME-OFFSET, else 0). Cancels an event no longer valid or whose assets fail.
	 */
	public static ChunksWithVideoAndContextAndGoBackToLiveOffsetInMs prepareInterstitial(DateRangeInterstitialEvent event,
			HLSSampler sampler, HttpWebClient<?, ?, ?, ?, ?, ?> httpClient, HLSSampler.Context context, CookieManager cookieManager,
			HeaderManager headerManager, long goBackToLiveOffsetInMs) throws CancelPlaybackException {
		// Checked before any download, so an invalid event is cancelled with its id and makes no
		// request; a missing playback start time is passed as null.
		if (!InterstitialValidityCheckerFactory.create(event).checkValidity(context, event,
				context.getPlaybackStartTime().orElse(null), goBackToLiveOffsetInMs)) {
			throw new CancelPlaybackException(event.getId());
		}
		// Insertion order follows the asset URLs, so the assets keep their list order.
		Set<ChunksWithVideoAndContext> contents = new LinkedHashSet<>();
		try {
			URL base = new URL(sampler.getURL());
			List<URL> assetUrls = new ArrayList<>();
			if (StringUtils.isNotBlank(event.getAssetList())) {
				// The asset list resolves against the sampler's URL, and each asset URI below
				// against the list's URL, so relative paths inside the list are relative to the
				// list itself.
				URL listUrl = new URL(base, event.getAssetList());
				Assets assets = MAPPER.readValue(httpClient.download(context, listUrl, new HTTPSampleResultAssetList(), null, false,
						Optional.empty()), Assets.class);
				for (AssetInformations asset : assets.getAssets()) {
					assetUrls.add(new URL(listUrl, asset.getUri()));
				}
			} else {
				assetUrls.add(new URL(base, event.getAssetUri()));
			}
			for (URL assetUrl : assetUrls) {
				// Each asset gets a new context from the sampler, so its selected tracks and state
				// stay apart from the main playback's context.
				HLSSampler.Context assetContext = sampler.createContext();
				// The no-op notifier keeps the asset manifests' results out of the reported
				// samples; an asset whose manifest has no playlist yields no video and is skipped.
				List<Video> videos = VideoStreamingUtils.fetchVideos(ProtocolParserFactory.StreamType.HLS, assetContext, assetUrl,
						httpClient, new NoopSampleResultNotifier());
				if (!videos.isEmpty()) {
					// Only the first video is used; fetchVideos returns at most one.
					contents.add(new ChunksWithVideoAndContext(queueChunks(videos.get(0), event.getPlayoutLimit()), videos.get(0), assetContext));
				}
			}
		} catch (Exception e) {
			// Wrapping every failure means one failing asset cancels the whole event rather than
			// leaving part of it to play.
			throw new CancelPlaybackException(e);
		}
		Float resumeOffset = event.getResumeOffset();
		// Seconds to milliseconds: a resume offset of 2.5 gives 2500; without X-RESUME-OFFSET the
		// offset is 0.
		return new ChunksWithVideoAndContextAndGoBackToLiveOffsetInMs(contents, resumeOffset == null ? 0f : resumeOffset * 1000);
	}

	/** The [video, audio, subtitles] chunks of the video from its start chunk, until the playout limit (s) if any. */
	private static BlockingQueue<ChunkElement[]> queueChunks(Video video, Float playoutLimit) {
		BlockingQueue<ChunkElement[]> queue = new LinkedBlockingQueue<>();
		Video.PlaylistSet playlists = video.getPlaylistSet();
		List<ChunkElement> chunks = playlists.getVideoPlaylist().getChunks();
		float queued = 0;
		// The limit is checked before each chunk and the duration added afterwards, so the chunk
		// that crosses it is still queued: with a 10 s limit and 4 s chunks, three chunks (12 s)
		// are queued, then 12 < 10 ends the loop. A null limit queues every chunk from the start
		// index.
		for (int i = video.getStartChunkIndex(); i < chunks.size() && (playoutLimit == null || queued < playoutLimit); i++) {
			queued += chunks.get(i).getDuration();
			// Audio and subtitle chunks are matched by the video chunk's index; a missing or
			// shorter playlist leaves null in that slot.
			queue.add(new ChunkElement[] {chunks.get(i), chunkAt(playlists.getAudioPlaylist(), i), chunkAt(playlists.getSubtitlesPlaylist(), i)});
		}
		return queue;
	}

	private static ChunkElement chunkAt(IPlaylist playlist, int index) {
		return playlist == null || index >= playlist.getChunks().size() ? null : playlist.getChunks().get(index);
	}
}
