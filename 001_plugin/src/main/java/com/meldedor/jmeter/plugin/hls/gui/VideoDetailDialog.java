package com.meldedor.jmeter.plugin.hls.gui;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.videostreaming.parser.StreamInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;

import java.awt.Dimension;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Lists the videos a manifest offers, each with its URL, its kind, its reload period, its playlists, the bitrates of
 * its video playlists and its tracks.
 */
public class VideoDetailDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = {"URL", "Live", "Reload period (ms)", "Video playlists", "Video bitrates",
            "Audio", "Subtitles"};

    public VideoDetailDialog(JFrame parent, Video[] videos) {
        super(parent, "Videos", true);
        Object[][] rows = new Object[videos.length][];
        for (int i = 0; i < videos.length; i++) {
            UlpStreamingInfo info = videos[i].getCurrentStream();
            rows[i] = new Object[]{videos[i].getUrl(), videos[i].isLive(), videos[i].getTargetDuration(),
                    info.getVideoPlaylists().size() + info.getMediaPlaylists().size(),
                    info.getVideoPlaylists().stream().filter(StreamInfo.class::isInstance)
                            .map(playlist -> ((StreamInfo) playlist).getBitrate()).collect(Collectors.toList()),
                    info.getAudioPlaylists().keySet(), info.getSubtitlesPlaylists().keySet()};
        }
        JTable table = new JTable(rows, COLUMNS);
        table.setDefaultEditor(Object.class, null);
        table.setPreferredScrollableViewportSize(new Dimension(1200, 200));
        getContentPane().add(new JScrollPane(table));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }
}
