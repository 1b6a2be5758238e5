package com.meldedor.jmeter.plugin.hls.parser.utils;

import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class HLSParsingUtils {

    private static String sharedString = null;

    static {
        String s = getSharedString();
        if (s == null) {
            setSharedString("");
        }
    }

    /**
     * Removes and returns the first ChunkElement of the list which is NOT a preload hint
     * (when no shared string is set, the first element is taken).
     * <p>
     * Afterwards, of every run of consecutive preload hints, all elements but the last one are removed from the list.
     * <p>
     * If all elements are preload hints, no element is polled and an empty Optional is returned.
     */
    public static Optional<ChunkElement> pollFirstChunk(List<ChunkElement> list) {
        String shared = HLSParsingUtils.getSharedString();

        if (list.isEmpty()) {
            return Optional.empty();
        } else {
            ChunkElement chosenOne = null;

            Iterator<ChunkElement> iterator = list.iterator();
            while (iterator.hasNext()) {
                ChunkElement e = iterator.next();
                if (shared == null || !e.isPreloadHint()) {
                    chosenOne = e;
                    iterator.remove();
                    break;
                }
            }

            removeChunkRuns(list);
            return Optional.ofNullable(chosenOne);
        }
    }


    private static void removeChunkRuns(List<ChunkElement> list) {
        String shared = HLSParsingUtils.getSharedString();

        if (list.isEmpty()) {
            return;
        }

        List<ChunkElement> runs = new ArrayList<>(list.size());

        for (int i = 0; shared != null && i < list.size() - 1; i++) {
            ChunkElement current = list.get(i);
            ChunkElement next = list.get(i + 1);
            if (shared != null & current.isPreloadHint() && next.isPreloadHint()) {
                runs.add(current);
            }
        }

        if (shared == null || runs.isEmpty()) {
            return;
        }

        list.removeAll(runs);
    }

    public static void setSharedString(String s) {
        HLSParsingUtils.sharedString = s;
    }

    public static String getSharedString() {
        return HLSParsingUtils.sharedString;
    }
}
