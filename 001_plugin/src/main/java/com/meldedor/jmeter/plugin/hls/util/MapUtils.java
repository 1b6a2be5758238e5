package com.meldedor.jmeter.plugin.hls.util;

import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /** Map.put that skips null keys and values (which concurrent maps refuse); returns the previous value. */
    public static <K, V> V put(Map<K, V> map, K key, V value) {
        if (key == null || value == null) {
            return null;
        }
        return map.put(key, value);
    }
}
