// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

import java.util.List;
import java.util.Optional;

public class AdaptationSet {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 3;

    /** AdaptationSet@id, -1 when absent. */
    public final int id;
    public final int type;
    /** Marked with the DASH-IF trick mode property. */
    public final boolean trickmode;
    public final Optional<Role> role;
    public final List<Representation> representations;

    public AdaptationSet(final int id, final int type, final boolean trickmode, final Optional<Role> role, final List<Representation> representations) {
        this.id = id;
        this.type = type;
        this.trickmode = trickmode;
        this.role = role;
        this.representations = representations;
    }

    /** The Role element. */
    public static final class Role {
        public final boolean isMain;

        public Role(final boolean isMain) {
            this.isMain = isMain;
        }
    }
}
