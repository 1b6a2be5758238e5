/*
 * Decides whether a negative time offset has been reached for a playlist's chunks. applyOffset
 * reads the offset from the sampler context, turns it into a positive adjusted offset once per
 * context and caches it there, then compares it with the gap between firstMediaSequence and the
 * first unflagged chunk's start time scaled by 1000. adjustOffset drops the sign and raises the
 * value to the delay given by the server control, if that is larger. The static initializer fills
 * the message table, then creates the logger and the single instance that getInstance returns.
 */
package com.meldedor.jmeter.plugin.hls.parser.timeoffset;

import com.meldedor.jmeter.plugin.hls.ll.ServerControl;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ITimeOffsetHandler for negative time offsets
 */
public class NegativeTimeOffsetHandlerImpl implements ITimeOffsetHandler {
    
    private static final Logger logger;
    private static final NegativeTimeOffsetHandlerImpl INSTANCE;
    /**
     * Log patterns looked up by position; entries 0 through 6 are read by applyOffset and
     * adjustOffset, so their order must match those indices.
     */
    private static final String[] messages;

    // Decodes the string table used below, then creates the logger and the instance
    static {
        // Each character of the encoded text gives the length of the piece that follows it; every
        // piece goes through toChars and decode and is stored in order. The default branch reads
        // the first table under key 70, then resets encoded, length, chunkLength and position so
        // that a second table is read under key 89 with stage 0. When that table runs out,
        // messages, logger and INSTANCE are assigned, which is the only place these final fields
        // get their values.
        String[] decoded = new String[8];
        int index = 0;
        String encoded = "";
        int length = ""
                .length();
        char chunkLength = '#';
        int position = -1;
        outer: while (true) {
            int key = 70;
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
                        logger = LoggerFactory.getLogger(NegativeTimeOffsetHandlerImpl.class);
                        INSTANCE = new NegativeTimeOffsetHandlerImpl();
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
                        chunkLength = '(';
                        position = -1;
                        break;
                }
                key = 89;
                position++;
                chunk = encoded.substring(position, Math.min(position + chunkLength, encoded.length()));
                stage = 0;
            }
        }
    }

    public static NegativeTimeOffsetHandlerImpl getInstance() {
        return INSTANCE;
    }

    
    /**
     * Returns false when the context has no offset. Otherwise it returns true only if at least two
     * chunks are unflagged and firstMediaSequence minus the first unflagged chunk's start time
     * times 1000 is at least the adjusted offset. For example, with a start time of 2.5 and a
     * firstMediaSequence of 10000 the difference is 7500, so an adjusted offset of 6000 gives true
     * and one of 8000 gives false.
     */
    @Override
    public boolean applyOffset(List<ChunkElement> chunks, float firstMediaSequence, HLSSampler.Context context) {
        // Check for valid offset
        Optional<Float> timeOffsetOpt = context.getTimeOffset();
        if (timeOffsetOpt.isEmpty()) {
            logger.debug(messages[5]);
            return false;
        }
        
        float timeOffset = timeOffsetOpt.get();
        int nonFlaggedCount = countNonFlagged(chunks);
        
        // Sync with Context or calculate
        if (context.getAdjustedTimeOffset() != null) {
            timeOffset = context.getAdjustedTimeOffset();
        } else {
            timeOffset = adjustOffset(timeOffset, context.getServerControl());
            context.setAdjustedTimeOffset(timeOffset);
        }

        // With zero or one unflagged chunk there is nothing to compare against, so the method
        // returns false before the comparison.
        if (nonFlaggedCount > 1) {
            Optional<ChunkElement> firstChunk = findFirstUnflagged(chunks);
            if (firstChunk.isEmpty()) {
                logger.debug(messages[0]);
                return false;
            }
            
            ChunkElement chunk = firstChunk.get();
            // The start time is scaled by 1000, the same factor computeServerDelay applies, so
            // both sides of the comparison use the unit of the adjusted offset.
            float offsetDifference = firstMediaSequence - (chunk.getStartTime() * 1000.0F);
            if (offsetDifference >= timeOffset) {
                logger.debug(messages[1], offsetDifference, timeOffset);
                return true;
            }
            logger.debug(messages[4], offsetDifference, timeOffset);
            return false;
        }
        logger.debug(messages[6], nonFlaggedCount);
        return false;
    }
    
    /**
     * The sign is dropped, so -5000 becomes 5000. If a ServerControl is present and its delay is
     * above the -1000 sentinel, the larger value wins. For example, canSkipUntil 6 and maxHoldBack
     * 9 give a delay of 9000, so 5000 is raised to 9000, while a delay of 3000 would leave it at
     * 5000.
     */
    public Float adjustOffset(float timeOffset, Optional<ServerControl> serverControlOpt) {
        float originalOffset = Math.abs(timeOffset);
        logger.debug(messages[2], timeOffset, originalOffset);
        float result = originalOffset;
        if (serverControlOpt.isPresent()) {
            ServerControl serverControl = serverControlOpt.get();
            float computedOffset = computeServerDelay(serverControl);
            if (computedOffset > -1000.0F) {
                result = Math.max(originalOffset, computedOffset);
                logger.debug(messages[3], computedOffset, originalOffset, computedOffset, result);
            }
        }
        return result;
    }
    
    /**
     * Compute server delay from control values
     */
    private static float computeServerDelay(ServerControl serverControl) {
        float canSkipUntil = serverControl.getCanSkipUntil();
        float maxHoldBack = serverControl.getMaxHoldBack();
        float result = -1.0F;
        
        if (canSkipUntil != -1.0F) {
            result = canSkipUntil;
        }
        if (maxHoldBack != -1.0F) {
            result = Math.max(result, maxHoldBack);
        }
        
        if (result != -1.0F) {
            return result * 1000.0F;
        }
        return -1000.0F;
    }
    
    /**
     * Makes a full pass over the list; an empty list gives 0.
     */
    private static int countNonFlagged(List<ChunkElement> chunks) {
        int count = 0;
        Iterator<ChunkElement> iterator = chunks.iterator();

        while (iterator.hasNext()) {
            ChunkElement element = iterator.next();
            if (!element.isFlagged()) {
                count++;
            }
        }
	    return count;
    }
    
    /**
     * Follows list order, so the earliest unflagged chunk is returned; the result is empty when
     * every chunk is flagged or the list is empty.
     */
    private Optional<ChunkElement> findFirstUnflagged(List<ChunkElement> chunks) {
        Iterator<ChunkElement> iterator = chunks.iterator();
    
        while (iterator.hasNext()) {
            ChunkElement element = iterator.next();
            if (!element.isFlagged()) {
                return Optional.of(element);
            }
        }

        return Optional.empty();
    }

    /**
     * Only a single-character piece is XORed with a fixed constant before decoding; longer pieces
     * pass through unchanged.
     */
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    /**
     * Changes the given array in place, XORing each character with the key XORed with a mask that
     * repeats every seven positions. The result is interned, so equal strings share one instance.
     */
    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 95;
                    break;
                case 4:
                    mask = 82;
                    break;
                case 5:
                    mask = 99;
                    break;
                default:
                    mask = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
