/*
 * Tracks when a positive time offset has been passed and how many chunks to serve after that
 * point. Before the context is marked as reached, applyOffset compares firstMediaSequence with the
 * offset. When firstMediaSequence is strictly greater, it sets the context's reached flag and
 * calls updateOffsetChunkCount. Once the flag is set, each later call depends only on the
 * context's offset chunk count being positive. When the offset has not been passed, the context's
 * offset state is reset unless the last chunk is flagged, and the factory's flags array is
 * replaced whenever the context's static flow counter is zero.
 */
package com.meldedor.jmeter.plugin.hls.parser.timeoffset;

import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ITimeOffsetHandler for positive time offsets
 */
public class PositiveTimeOffsetHandlerImpl implements ITimeOffsetHandler {
 

    private static final Logger logger;
    private static final PositiveTimeOffsetHandlerImpl INSTANCE;
    /**
     * Log patterns read by index; applyOffset uses entries 0 through 6.
     */
    private static final String[] messages;
    
    
    // Decodes the string table used below, then creates the logger and the instance
    static {
        // Reads the same length-prefixed layout as the negative handler, with key 17 for the first
        // table and key 123 for the second. It assigns messages, logger and INSTANCE once the
        // second table runs out.
        String[] decoded = new String[7];
        int index = 0;
        String encoded = "";
        int length = ""
                .length();
        char chunkLength = '9';
        int position = -1;
        outer: while (true) {
            int key = 17;
            position++;
            String chunk = encoded.substring(position, Math.min(position + chunkLength, encoded.length()));
            int stage = -1;
            while (true) {
                String value = decode(key, toChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        messages = decoded;
                        logger = LoggerFactory.getLogger(PositiveTimeOffsetHandlerImpl.class);
                        INSTANCE = new PositiveTimeOffsetHandlerImpl();
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        length = ""
                                .length();
                        chunkLength = '\f';
                        position = -1;
                        break;
                }
                key = 123;
                position++;
                chunk = encoded.substring(position, Math.min(position + chunkLength, encoded.length()));
                stage = 0;
            }
        }
    }

    public static PositiveTimeOffsetHandlerImpl getInstance() {
        return INSTANCE;
    }

    
    /**
     * For example, with an offset of 5000 and a firstMediaSequence of 6000, the first call marks
     * the offset as reached and returns true. With a firstMediaSequence of exactly 5000 the
     * comparison is strict, so it returns false.
     */
    @Override
    public boolean applyOffset(List<ChunkElement> chunks, float firstMediaSequence, HLSSampler.Context context) {
        Optional<Float> timeOffsetOpt = context.getTimeOffset();
        if (timeOffsetOpt.isEmpty()) {
            logger.debug(messages[0]);
            return false;
        }

        float timeOffset = timeOffsetOpt.get();
        
        logger.debug(messages[1], timeOffset);
        
        // After the offset is reached, firstMediaSequence is no longer checked; a count of zero or
        // less returns false without calling updateOffsetChunkCount.
        if (context.isTimeOffsetReached()) {
            int offsetChunkCount = context.getOffsetChunkCount();
            if (offsetChunkCount > 0) {
                context.updateOffsetChunkCount();
                logger.debug(messages[4], context.getOffsetChunkCount());
                return true;
            }
            logger.debug(messages[2]);
            return false;
        }

        // The flag is read before the comparison, but only the not-yet-reached path below uses it.
        boolean lastFlagged = isLastFlagged(chunks);

        if (firstMediaSequence > timeOffset) {
            logger.debug(messages[3], firstMediaSequence, timeOffset);
            context.setTimeOffsetReached(true);
            context.updateOffsetChunkCount();
            return true;
        }
        logger.debug(messages[6], firstMediaSequence, timeOffset);

        // An empty chunk list counts as not flagged, so the state is reset in that case too.
        if (!lastFlagged) {
            context.resetTimeOffsetState();
        }

        // When the counter is zero, the factory's array is replaced by a new two-element array
        // filled with zeros; the return value is false either way.
        int flowCounter = HLSSampler.Context.getFlowCounter();

        if (flowCounter == 0)
        {
            TimeOffsetHandlerFactory.setFlags(new int[2]);
        }

        return false;
    }
    
    /**
     * Check if the last chunk is flagged
     *
     * @param chunks List of chunks to check
     * @return true if the last chunk is flagged, false otherwise
     */
    private static boolean isLastFlagged(List<ChunkElement> chunks) {
        if (chunks.isEmpty()) {
            return false;
        }
        return chunks.get(chunks.size() - 1).isFlagged();
    }

    /**
     * Only a single-character piece gets this extra XOR; longer pieces pass through unchanged.
     */
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    /**
     * Changes the array in place, XORing each character with the key XORed with a mask that
     * repeats every seven positions. The result is interned.
     */
    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 69;
                    break;
                case 4:
                    mask = 88;
                    break;
                case 5:
                    mask = 29;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
