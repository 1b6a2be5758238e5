package com.meldedor.jmeter.plugin.hls.sampler;

import com.meldedor.jmeter.plugin.hls.data.Video;
import com.meldedor.jmeter.plugin.hls.parser.ElementBuilder;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.ProtocolParserFactory;
import com.meldedor.jmeter.plugin.videostreaming.result.VideoStreamingSampleResult;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterVariables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStreamingCommand implements IStreamingCommand {
    private static final Logger logger =
            LoggerFactory.getLogger(AbstractStreamingCommand.class);

    public static final ChunkElement[] TERMINATION_COMMAND;

    protected ProtocolParserFactory.StreamType streamType;

    protected final String name;

    protected final Video video;
    protected final URL url;
    protected final HttpWebClient httpClient;
    protected final ThreadPoolExecutor executor;
    protected final VideoStreamingSampleResult sampleResult;
    protected final VideoStreamingSampleResult summaryResult;
    protected final int index;
    protected HLSSampler.Handle handle;
    protected final long startTime;
    protected BandwithParameters bandwidthParameters;
    private Monitor monitor;
    protected VideoStreamingListenerNotifier notifier;
    protected JMeterVariables variables;

    private static final String[] strings;

    // Decodes the packed string table: a first block of 6-char-prefixed chunks, then a second block.
    static {
        String[] decoded = new String[17];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char chunkLength = '\u0006';
        int pos = -1;
        outer:
        while (true) {
            pos++;
            String chunk = packed.substring(pos, Math.min(pos + chunkLength, packed.length()));
            int stage = -1;
            while (true) {
                String value = decode(prepare(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < length) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < length) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        length = packed.length();
                        chunkLength = '\u0010';
                        pos = -1;
                        break;
                }
                pos++;
                chunk = packed.substring(pos, Math.min(pos + chunkLength, packed.length()));
                stage = 0;
            }
        }
        strings = decoded;
        TERMINATION_COMMAND = new ChunkElement[]{new ElementBuilder().setUri("").build(),
                new ElementBuilder().setUri("").build(),
                new ElementBuilder().setUri("").build()};
    }

    protected AbstractStreamingCommand(CommandParams commandParams){
        this.streamType = commandParams.getStreamType();
        this.name = commandParams.getName();
        this.startTime = commandParams.getStartTime();
        this.video = commandParams.getVideo();
        this.httpClient = commandParams.getHttpClient();
        this.executor = commandParams.getExecutor();
        this.sampleResult = commandParams.getSampleResult();
        this.summaryResult = commandParams.getSummaryResult();
        this.index = commandParams.getIndex();
        this.handle = commandParams.getHandle();
        this.url = commandParams.getUrl();
        this.bandwidthParameters = commandParams.getBandwidthParameters();
        this.monitor = commandParams.getMonitor();
        this.notifier = commandParams.getNotifier();
        this.variables = commandParams.getVariables();
    }

    static void releaseHandle(HLSSampler.Handle handle, boolean release, boolean finish) {
        synchronized (handle.getLock()) {
            if (finish) {
                handle.markFinished();
                handle.signalAll();
            }
            if (release) {
                handle.release();
            }
        }
    }

    static final void mergeSubResults(VideoStreamingSampleResult resultA, VideoStreamingSampleResult resultB) {
        int totalTime = 0, totalConnectTime = 0;
        boolean isSuccessful = true;

        for (SampleResult subResult : resultB.getSubResults()) {
            totalTime += subResult.getTime();
            totalConnectTime += subResult.getConnectTime();
            isSuccessful = (isSuccessful) ? subResult.isSuccessful() : false;
        }
        resultA.setNumberOfRequests(resultB.getSubResults().length);
        resultA.setBytes(resultB.getBytesAsLong());
        resultA.setSentBytes(resultB.getSentBytes());
        resultA.setBufferFillTimeMS(resultB.getBufferFillTimeMS());
        resultA.setBufferFillLatencyMS(resultB.getBufferFillLatencyMS());
        resultA.setTimeToDownloadMS(totalTime);
        resultA.setConnectTime(totalConnectTime);
        resultA.setLatency(resultB.getLatency());
        resultA.setErrorCount(resultB.getErrorCount());

        final StringBuilder responseMessage = new StringBuilder(
                (StringUtils.isNotEmpty(resultA.getResponseMessage())) ? resultA.getResponseMessage() + strings[13] : "");
        responseMessage.append(resultB.getResponseMessage());
        resultA.setResponseMessage(responseMessage.toString());
        resultA.setSuccessful((resultA.isSuccessful()) ? ((resultB.isSuccessful()) ? isSuccessful : false) : false);
        resultA.setResponseCode((resultA.isSuccessful()) ? strings[9] : strings[14]);
        for (Iterator<?> bitrates = resultB.getChunksPerBitrateIterator(); bitrates.hasNext(); ) {
            String bitrate = (String) bitrates.next();
            resultA.putChunksperBitrate(bitrate, resultB.getChunksPerBitrate(bitrate));
        }
    }

    static final void exportVariables(JMeterVariables jmVariables, VideoStreamingSampleResult sampleResult) {
        long pause = sampleResult.getTotalPauseMS();
        Long fillTimeMS = sampleResult.getBufferFillTimeMS();
        long timeToPlay = sampleResult.getTimeToPlayMS();

        jmVariables.put(strings[2], (fillTimeMS == null) ? null : Long.toString(fillTimeMS));
        jmVariables.put(strings[8], Long.toString(pause));
        jmVariables.put(strings[10], Long.toString(timeToPlay));

        float lagRatio = sampleResult.getLagRatio();
        float lagRatioWithoutBufferFill = sampleResult.getLagRatioWithoutBufferFill();
        jmVariables.put(strings[6], (lagRatio >= 0.0f) ? Float.toString(lagRatio) : "");
        jmVariables.put(strings[7], (lagRatioWithoutBufferFill >= .0f) ?
                Float.toString(lagRatioWithoutBufferFill) : "");
        jmVariables.put(strings[4], Long.toString(sampleResult.getTimeToDownloadMS()));

        for (Iterator<?> bitrateList = sampleResult.getChunksPerBitrateIterator(); bitrateList.hasNext(); ) {
            String key = (String) bitrateList.next();
            //Hack
            if (key != strings[1])
                jmVariables.put(strings[11] + key,
                        String.format(strings[0], sampleResult.getChunksPerBitrateInPercent(key)));
        }
        // a hidden (null) name holds no variable
        jmVariables.remove(null);
    }

    static String[] exportedVariableNames() {
        return new String[]{strings[2], strings[8], strings[10], strings[6], strings[7], strings[4]};
    }

    protected BlockingQueue<ChunkElement[]> createChunkQueue(HLSSampler.Context ctx, Video video) {
        List<ChunkElement> videoChunks = video.getPlaylistSet().getVideoPlaylist().getChunks();
        List<ChunkElement> segments = videoChunks.subList(
                video.getStartChunkIndex(), videoChunks.size()
        );
        List<ChunkElement> audio = (video.getPlaylistSet().getAudioPlaylist() != null)
                ? video.getPlaylistSet().getAudioPlaylist().getChunks().subList(
                video.getStartChunkIndex(), video.getPlaylistSet().getAudioPlaylist().getChunks().size()
        ) : null;
        List<ChunkElement> subs = (video.getPlaylistSet().getSubtitlesPlaylist() != null)
                ? video.getPlaylistSet().getSubtitlesPlaylist().getChunks().subList(
                video.getStartChunkIndex(), video.getPlaylistSet().getSubtitlesPlaylist().getChunks().size()
        ) : null;

        BlockingQueue<ChunkElement[]> chunks = new LinkedBlockingQueue<ChunkElement[]>();
        int audioIndex = 0, subtitlesIndex = 0;
        float segDuration = 0.0f, audoDuration = 0.0f, subsDuration = 0.0f;
        boolean isFirstConfig = false;

        for (int segIndex = 0; segIndex < segments.size(); ++segIndex) {
            try {
                ChunkElement seg = segments.get(segIndex);
                segDuration += seg.getDuration();
                ChunkElement aud = pickChunk(audio, audioIndex, segDuration, audoDuration);
                if (aud != null) {
                    audoDuration += aud.getDuration();
                    audioIndex++;
                }
                ChunkElement subs_ = pickChunk(subs, subtitlesIndex, segDuration, subsDuration);
                if (subs_ != null) {
                    subsDuration += subs_.getDuration();
                    subtitlesIndex++;
                }
                if (!isFirstConfig && seg.getDuration() > 0) {
                    ctx.setSegmentDurationMS(seg.getDuration() * 1000.0f);
                    isFirstConfig = true;
                }
                logger.debug(strings[3], seg, aud, subs_);
                chunks.put(new ChunkElement[]{segments.get(segIndex), aud, subs_});
            } catch (InterruptedException ite) {
                Thread.currentThread().interrupt();
            }
        }
        return chunks;
    }

    private ChunkElement pickChunk(List<ChunkElement> streamChunks, int index, float segmentDuration,
                                   float streamDuration) {
        if (streamChunks == null) {
            return null;
        }
        if (streamChunks.size() <= index) {
            return null;
        }
        return (streamDuration <= segmentDuration) ? streamChunks.get(index) : null;
    }

    protected Monitor getMonitor() {
        return monitor;
    }

    protected void updateResponseMessage(HLSSampler.Handle handle, VideoStreamingSampleResult sampleResult) {
        if (handle == null) {
            sampleResult.setResponseMessage(sampleResult.asPartOfResponseMessage());
            return;
        }
        /*
            Applying error codes priority
         */

        if (handle.isStopped()) {
            sampleResult.setResponseMessage(strings[16] + sampleResult.asPartOfResponseMessage());
        } else if (handle.isStartDelayed()) {
            sampleResult.setResponseMessage(strings[5] + startTime
                    + strings[15] + sampleResult.asPartOfResponseMessage());
        } else if (handle.hasFailed()) {
            sampleResult.setResponseMessage(
                    (StringUtils.isEmpty(sampleResult.getResponseMessage()))
                            ? strings[12] + sampleResult.asPartOfResponseMessage()
                            : sampleResult.getResponseMessage() + sampleResult.asPartOfResponseMessage()
            );
        } else
            sampleResult.setResponseMessage(sampleResult.asPartOfResponseMessage());
    }

    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x27;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 45;
                    break;
                case 4:
                    key = 8;
                    break;
                case 5:
                    key = 74;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
