package com.meldedor.jmeter.plugin.hls.data;

import com.meldedor.jmeter.plugin.videostreaming.parser.IPlaylist;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;

import java.net.URL;

/**
 * A video as the player plays it: the playlists of its manifest, the chunk playback starts at, the keys of its
 * audio and text tracks (DASH), and the state of the playlist reloads.
 */
public class Video {
    private final URL url;
    private final UlpStreamingInfo currentStream;
    private final PlaylistSet playlistSet;
    private final int startChunkIndex;
    private final Tracks streamInfo;
    private volatile boolean live;
    private volatile long targetDuration;
    private volatile long timeReference = -1L;
    private volatile long lastLoadTime;

    public Video(URL url, UlpStreamingInfo stream, int startChunkIndex, String audioKey, String textKey) {
        this.url = url;
        this.currentStream = stream;
        this.playlistSet = new PlaylistSet(stream.getPlaylist(), stream.getAudioPlaylist(), stream.getSubtitlesPlaylist());
        this.startChunkIndex = startChunkIndex;
        this.streamInfo = new Tracks(audioKey, textKey);
        IPlaylist playlist = playlistSet.getVideoPlaylist();
        if (playlist != null) {
            live = !playlist.isEndList();
            targetDuration = playlist.getTargetDuration();
        }
    }

    public URL getUrl() {
        return url;
    }

    public UlpStreamingInfo getCurrentStream() {
        return currentStream;
    }

    public PlaylistSet getPlaylistSet() {
        return playlistSet;
    }

    public int getStartChunkIndex() {
        return startChunkIndex;
    }

    public Tracks getStreamInfo() {
        return streamInfo;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public long getTargetDuration() {
        return targetDuration;
    }

    /** Set after each load of the playlist: also records the time of the load. */
    public void setTargetDuration(long targetDuration) {
        this.targetDuration = targetDuration;
        this.lastLoadTime = System.currentTimeMillis();
    }

    public long getTimeReference() {
        return timeReference;
    }

    public void setTimeReference(long timeReference) {
        this.timeReference = timeReference;
    }

    /** Time (epoch ms) of the last playlist reload, 0 before the first one. */
    public long getLastLoadTime() {
        return lastLoadTime;
    }

    /** The video playlist played and the audio and subtitles playlists that go with it (null when absent). */
    public static final class PlaylistSet {
        private final IPlaylist videoPlaylist;
        private final IPlaylist audioPlaylist;
        private final IPlaylist subtitlesPlaylist;

        PlaylistSet(IPlaylist videoPlaylist, IPlaylist audioPlaylist, IPlaylist subtitlesPlaylist) {
            this.videoPlaylist = videoPlaylist;
            this.audioPlaylist = audioPlaylist;
            this.subtitlesPlaylist = subtitlesPlaylist;
        }

        public IPlaylist getVideoPlaylist() {
            return videoPlaylist;
        }

        public IPlaylist getAudioPlaylist() {
            return audioPlaylist;
        }

        public IPlaylist getSubtitlesPlaylist() {
            return subtitlesPlaylist;
        }
    }

    /** Keys of the audio and text tracks (null when absent). */
    public static final class Tracks {
        private final String audio;
        private final String text;

        Tracks(String audio, String text) {
            this.audio = audio;
            this.text = text;
        }

        public String getAudio() {
            return audio;
        }

        public String getText() {
            return text;
        }
    }
}
