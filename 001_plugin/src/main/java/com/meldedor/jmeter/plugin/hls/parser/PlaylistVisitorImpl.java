/*
 * Copies a cached HLS playlist's state into the sampler context when the playlist is visited,
 * while DASH and Smooth visits do nothing. The skip flag from LLFunctionalitySupport picks one of
 * two paths. When the flag is clear, all pending interstitials, end time, time offset and start
 * and resume positions are transferred. When it is set, at most one interstitial moves and the
 * timing fields stay untouched.
 */
package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.dash.parser.MediaPresentationDescriptionCacheElement;
import com.meldedor.jmeter.plugin.hls.dto.NextInterstitialInformations;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.smooth.parser.SsManifestCacheElement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class PlaylistVisitorImpl implements IPlaylistVisitor {

    @Override
    public void visitPlaylist(HLSPlaylist playlist, HLSSampler.Context ctx) {
        ctx.setSampleType(playlist.getSampleType());

        int skipFlag = LLFunctionalitySupport.getSkipFlag();
        ctx.setSequenceNumber(playlist.getSequenceNumber());
        ctx.setVersion(playlist.getVersion());
        ctx.setDiscontinuitySequence(playlist.getDiscontinuitySequence(), playlist.getKeys());

        // The new queue is a snapshot: items added to getPendingInterstitials() after the copy
        // are not copied into the new queue.
        BlockingQueue<NextInterstitialInformations> localPendingInterstitials = new LinkedBlockingQueue<>(playlist.getPendingInterstitials());

        // Flag clear: every queued item goes to the context, then any scheduled interstitials are
        // cleared. Flag set: only the first item moves, so with three queued one is added and two
        // are dropped with the local copy. With none queued, scheduled interstitials are cleared.
        while( true ) {

            // Hand the pending interstitials over to the context
            if(!localPendingInterstitials.isEmpty()) {
                ctx.addPendingInterstitial(localPendingInterstitials.poll());
                if (skipFlag != 0) {
                    break;
                }
                continue;
            }
            if(skipFlag == 0 && !ctx.hasScheduledInterstitials()) {
                break;
            }

            ctx.clearScheduledInterstitials();
            break;
        }

        Long endTime = playlist.getEndTime();
        if(skipFlag == 0) {
            if(playlist.interstitialsEnabled() && endTime != null) {
                ctx.setEndTime(endTime.longValue());
            }

            ctx.setTimeOffset(playlist.getTimeOffset());
        }

        long startOffset = playlist.getStartPosition(),
                resumeOffset = playlist.getResumeOffset();

        boolean copyDateRangeEvents;
        if(skipFlag == 0) {
            // A resume offset is applied only together with a start position, and a resume offset
            // alone is ignored.
            if(startOffset > -1 && resumeOffset > -1) {
                ctx.setStartPositionAndResumeOffset(startOffset, resumeOffset);
            } else if(startOffset > -1) {
                ctx.setStartPosition(startOffset);
            }

            copyDateRangeEvents = !playlist.getDateRangeEvents().isEmpty();
        } else {
            // With the skip flag set, events are copied only when no start position is recorded.
            copyDateRangeEvents = startOffset == -1;
        }

        if(copyDateRangeEvents) {
            // The copy keeps later changes to the context's map from reaching the playlist's map.
            ctx.setDateRangeEvents(new ConcurrentHashMap<>(playlist.getDateRangeEvents()));
        }

    }

    @Override
    public void visitDashManifest(MediaPresentationDescriptionCacheElement mediaPresentationDescriptionCacheElement, HLSSampler.Context ctx) {

    }

    @Override
    public void visitSmoothManifest(SsManifestCacheElement ssManifestCacheElement, HLSSampler.Context ctx) {

    }
}
