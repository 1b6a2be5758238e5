/*
 * Kinds of DASH segment indexing, with OTHERS covering anything else.
 */
package com.meldedor.jmeter.plugin.hls.dep.exo.dash;

public enum DashSegmentIndexType {
    SEGMENT_TIMELINE,
    SEGMENT_TEMPLATE,
    SEGMENT_BASE,
    SEGMENT_LIST,
    OTHERS,
}
