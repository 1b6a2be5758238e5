// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

/** The MPD@profiles value the callers test for. */
public enum Profile {
    ISOFF_ON_DEMAND("urn:mpeg:dash:profile:isoff-on-demand:2011");

    final String urn;

    Profile(final String urn) {
        this.urn = urn;
    }
}
