package com.meldedor.jmeter.plugin.hls.sampler;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.samplers.SampleResult;

public class CountingSampleResultNotifier implements SampleResultNotifier {

    private static final CountingSampleResultNotifier INSTANCE;
    private final AtomicInteger notFoundCount = new AtomicInteger(0);
    private final AtomicInteger videoErrorCount = new AtomicInteger(0);
    private final AtomicInteger videoRetryCount = new AtomicInteger(0);
    private final AtomicInteger videoSkipCount = new AtomicInteger(0);
    private final AtomicInteger videoCount = new AtomicInteger(0);
    private final AtomicInteger audioCount = new AtomicInteger(0);
    private final AtomicInteger subtitlesCount = new AtomicInteger(0);
    private final AtomicInteger videoInterstitialsCount = new AtomicInteger(0);
    private final AtomicInteger audioInterstitialsCount = new AtomicInteger(0);
    private final AtomicInteger subtitlesInterstitialsCount = new AtomicInteger(0);
    private final AtomicInteger initSegmentVideoCount = new AtomicInteger(0);
    private final AtomicInteger initSegmentAudioCount = new AtomicInteger(0);
    private final AtomicInteger initSegmentSubtitlesCount = new AtomicInteger(0);
    private final AtomicInteger unknownTypeCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    private final AtomicInteger failureCount = new AtomicInteger(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);
    private final AtomicInteger totalCount = new AtomicInteger(0);
    private static final String[] STRINGS;

    static {
        // Two packed blocks of segments, each segment followed by the length of the next one
        String[] decoded = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '\u0011';
        int position = -1;
        int key = 85;
        boolean lastBlock = false;
        while (true) {
            position++;
            decoded[count++] = decode(key, toChars(packed.substring(position, Math.min(position + segmentLength, packed.length()))));
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u000e';
            position = -1;
            key = 38;
            lastBlock = true;
        }
        STRINGS = decoded;
        INSTANCE = new CountingSampleResultNotifier();
    }

    private CountingSampleResultNotifier() {
    }

    public static CountingSampleResultNotifier getInstance() {
        return INSTANCE;
    }

    @Override
    public void notifyResult(boolean is404, String sampleType, SampleResult sampleResult) {
        totalCount.incrementAndGet();
        if (!is404) {
            // Compter par type de segment
            if (sampleType != null) {
                try {
                    SampleType type = SampleType.fromString(sampleType);
                    switch (type) {
                        case VIDEO:
                            videoCount.incrementAndGet();
                            break;
                        case AUDIO:
                            audioCount.incrementAndGet();
                            break;
                        case SUBTITLES:
                            subtitlesCount.incrementAndGet();
                            break;
                        case INIT_SEGMENT_VIDEO:
                            initSegmentVideoCount.incrementAndGet();
                            break;
                        case INIT_SEGMENT_AUDIO:
                            initSegmentAudioCount.incrementAndGet();
                            break;
                        case INIT_SEGMENT_SUBTITLES:
                            initSegmentSubtitlesCount.incrementAndGet();
                            break;
                        case VIDEO_INTERSTITIALS:
                            videoInterstitialsCount.incrementAndGet();
                            break;
                        case AUDIO_INTERSTITIALS:
                            audioInterstitialsCount.incrementAndGet();
                            break;
                        case SUBTITLES_INTERSTITIALS:
                            subtitlesInterstitialsCount.incrementAndGet();
                            break;
                        default:
                            errorCount.incrementAndGet();
                    }
                } catch (IllegalArgumentException e) {
                    // Si on ne peut pas déterminer le type de segment, compter comme erreur
                    errorCount.incrementAndGet();
                }
            } else {
                errorCount.incrementAndGet();
            }
        } else {
            // Pour les erreurs 404, utiliser le label si fourni, sinon notFound
            if (StringUtils.isNotBlank(sampleType)) {
                try {
                    SampleType type = SampleType.fromString(sampleType);
                    switch (type) {
                        case VIDEO:
                            videoErrorCount.incrementAndGet();
                            break;
                        case AUDIO:
                            videoRetryCount.incrementAndGet();
                            break;
                        case SUBTITLES:
                            videoSkipCount.incrementAndGet();
                            break;
                        default:
                            notFoundCount.incrementAndGet();
                    }
                } catch (IllegalArgumentException e) {
                    // Si le sampleType n'est pas reconnu, compter comme notFound
                    notFoundCount.incrementAndGet();
                }
            } else {
                notFoundCount.incrementAndGet();
            }
        }
    }

    @Override
    public String toString() {
        return STRINGS[3] + notFoundCount.get() +
                STRINGS[15] + videoErrorCount.get() +
                STRINGS[0] + videoRetryCount.get() +
                STRINGS[2] + videoSkipCount.get() +
                STRINGS[16] + videoCount.get() +
                STRINGS[13] + audioCount.get() +
                STRINGS[10] + subtitlesCount.get() +
                STRINGS[5] + videoInterstitialsCount.get() +
                STRINGS[9] + audioInterstitialsCount.get() +
                STRINGS[17] + subtitlesInterstitialsCount.get() +
                STRINGS[4] + unknownTypeCount.get() +
                STRINGS[1] + successCount.get() +
                STRINGS[12] + failureCount.get() +
                STRINGS[14] + initSegmentVideoCount.get() +
                STRINGS[6] + initSegmentAudioCount.get() +
                STRINGS[7] + initSegmentSubtitlesCount.get() +
                STRINGS[11] + errorCount.get() +
                STRINGS[8] + totalCount.get();
    }

    private static char[] toChars(String segment) {
        char[] chars = segment.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x11;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 77;
                    break;
                case 4:
                    mask = 46;
                    break;
                case 5:
                    mask = 64;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
