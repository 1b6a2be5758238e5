package com.meldedor.jmeter.plugin.videostreaming.parser;

import com.meldedor.jmeter.plugin.dash.parser.DashPlaylistParser;
import com.meldedor.jmeter.plugin.hls.parser.HLSPlaylistParser;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.SampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;

import java.net.URL;

/**
 * Creates the parser of a stream type.
 */
public final class ProtocolParserFactory {

    /** The stream types offered by the sampler; AUTO is told by the manifest URL. */
    public enum StreamType {
        AUTO, HLS, MPEG_DASH, SMOOTH, HDS
    }

    /** The protocol of the stream being played. */
    public enum StreamingProtocol {
        HLS, MPEG_DASH, SMOOTH, HDS
    }

    private ProtocolParserFactory() {
    }

    /**
     * Returns the parser of the stream type (for AUTO, of the manifest URL's extension) and records the protocol
     * in the context.
     */
    public static IParser createParser(StreamType streamType, URL url, HttpWebClient<?, ?, ?, ?, ?, ?> client,
            SampleResultNotifier notifier, HLSSampler.Context context) {
        StreamingProtocol protocol = streamType == StreamType.AUTO ? detectProtocol(url)
                : StreamingProtocol.valueOf(streamType.name());
        context.setStreamingProtocol(protocol);
        switch (protocol) {
            case HLS:
                return new HLSPlaylistParser(client, notifier);
            case MPEG_DASH:
                return new DashPlaylistParser(client, notifier);
            default:
                throw new IllegalArgumentException("No parser for " + protocol + " streams: " + url);
        }
    }

    private static StreamingProtocol detectProtocol(URL url) {
        String path = url.getPath().toLowerCase();
        if (path.endsWith(".mpd")) {
            return StreamingProtocol.MPEG_DASH;
        }
        if (path.endsWith(".f4m")) {
            return StreamingProtocol.HDS;
        }
        if (path.endsWith("/manifest")) {
            return StreamingProtocol.SMOOTH;
        }
        return StreamingProtocol.HLS;
    }
}
