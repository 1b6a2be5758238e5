package com.meldedor.jmeter.plugin.hls.notification;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Follows the child contents (interstitials) played inside the main content: the one started last is the one
 * playing, and the reader context holds how far its playback went.
 */
public class NotificationManager {

	public enum PlaybackContext {
		BEFORE_OR_DURING_PLAYBACK
	}

	private static HLSSampler.Context[] contexts;

	private final Deque<ChildContentInformations> childContents = new ConcurrentLinkedDeque<>();
	private final ReaderContext readerContext = new ReaderContext();

	public static HLSSampler.Context[] getContexts() {
		return contexts;
	}

	public void startChildContent(ChildContentInformations childContent) {
		childContents.push(childContent);
		readerContext.setActive(true);
		readerContext.setPosition(0);
		readerContext.setBytesRead(0);
	}

	public void endChildContent() {
		childContents.poll();
		readerContext.setActive(!childContents.isEmpty());
	}

	/** Records the playback of the child content playing: its played time (ms) and bytes read. */
	public void notifyPlayback(PlaybackContext playbackContext) {
		ChildContentInformations current = childContents.peek();
		if (current != null) {
			readerContext.setPosition((long) (current.getResult().getPlayedTimeSeconds() * 1000));
			readerContext.setBytesRead(current.getResult().getBytesAsLong());
		}
	}
}
