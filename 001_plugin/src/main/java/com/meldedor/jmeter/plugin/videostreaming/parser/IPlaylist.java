package com.meldedor.jmeter.plugin.videostreaming.parser;

import java.util.List;

/**
 * A parsed media playlist: its chunks and the reload information.
 */
public interface IPlaylist {
    List<ChunkElement> getChunks();

    long getTargetDuration();

    long getTimeReference();

    boolean isEndList();
}
