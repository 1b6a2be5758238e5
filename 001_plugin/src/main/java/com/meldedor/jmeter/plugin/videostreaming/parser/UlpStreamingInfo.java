package com.meldedor.jmeter.plugin.videostreaming.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The playlists of a manifest: video playlists, audio and subtitles playlists by bandwidth (HLS) or by key (DASH),
 * media playlists of an HLS playlist without variants, and the playlists of a stream without video by bitrate.
 */
public class UlpStreamingInfo {
    private final List<IPlaylist> videoPlaylists = new ArrayList<>();
    private final Map<Object, IPlaylist> audioPlaylists = new LinkedHashMap<>();
    private final Map<Object, IPlaylist> subtitlesPlaylists = new LinkedHashMap<>();
    private final Map<Long, IPlaylist> mediaPlaylists = new LinkedHashMap<>();
    private final Map<Long, IPlaylist> playlistsByBitrate = new HashMap<>();
    private final List<Long> bitrates = new ArrayList<>();

    public List<IPlaylist> getVideoPlaylists() {
        return videoPlaylists;
    }

    public Map<Object, IPlaylist> getAudioPlaylists() {
        return audioPlaylists;
    }

    public Map<Object, IPlaylist> getSubtitlesPlaylists() {
        return subtitlesPlaylists;
    }

    public Map<Long, IPlaylist> getMediaPlaylists() {
        return mediaPlaylists;
    }

    public Map<Long, IPlaylist> getPlaylistsByBitrate() {
        return playlistsByBitrate;
    }

    /** Sorts the bitrates of getPlaylistsByBitrate() after it changed. */
    public void updateBitrates() {
        bitrates.clear();
        bitrates.addAll(playlistsByBitrate.keySet());
        Collections.sort(bitrates);
    }

    /** The playlist played: the first video playlist, else the media playlist, else the one of the highest bitrate. */
    public IPlaylist getPlaylist() {
        if (!videoPlaylists.isEmpty()) {
            return videoPlaylists.get(0);
        }
        if (!mediaPlaylists.isEmpty()) {
            return mediaPlaylists.values().iterator().next();
        }
        return bitrates.isEmpty() ? null : playlistsByBitrate.get(bitrates.get(bitrates.size() - 1));
    }

    /** The video playlist when the manifest gave a single one, else null. */
    public IPlaylist getOneBandwidthPlaylist() {
        return videoPlaylists.size() == 1 ? videoPlaylists.get(0) : null;
    }

    /** The first audio playlist, or null. */
    public IPlaylist getAudioPlaylist() {
        return audioPlaylists.isEmpty() ? null : audioPlaylists.values().iterator().next();
    }

    /** The first subtitles playlist, or null. */
    public IPlaylist getSubtitlesPlaylist() {
        return subtitlesPlaylists.isEmpty() ? null : subtitlesPlaylists.values().iterator().next();
    }
}
