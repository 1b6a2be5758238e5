package com.meldedor.jmeter.plugin.hls.gui;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** Lists the videos a manifest offers, each with its URL, its kind, its playlists and their bitrates and tracks. */
public class VideoDetailDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = {"URL", "Live", "Target duration (s)", "Video playlists", "Bitrates",
            "Audio", "Subtitles"};

    public VideoDetailDialog(JFrame parent, Video[] videos) {
        super(parent, "Videos", true);
        Object[][] rows = new Object[videos.length][];
        for (int i = 0; i < videos.length; i++) {
            UlpStreamingInfo info = videos[i].getCurrentStream();
            rows[i] = new Object[]{videos[i].getUrl(), videos[i].isLive(), videos[i].getTargetDuration(),
                    info.getVideoPlaylists().size() + info.getMediaPlaylists().size(), info.getPlaylistsByBitrate().keySet(),
                    info.getAudioPlaylists().keySet(), info.getSubtitlesPlaylists().keySet()};
        }
        JTable table = new JTable(rows, COLUMNS);
        table.setDefaultEditor(Object.class, null);
        getContentPane().add(new JScrollPane(table));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }
}
