package com.meldedor.jmeter.plugin.hls.parser;

import com.meldedor.jmeter.plugin.hls.parser.model.AudioRendition;
import com.meldedor.jmeter.plugin.hls.parser.model.EncryptionKeyInfo;
import com.meldedor.jmeter.plugin.hls.parser.model.SubtitlesRendition;
import com.meldedor.jmeter.plugin.hls.parser.model.VideoRendition;
import com.meldedor.jmeter.plugin.hls.parser.regex.PlaylistPatterns;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.LM;
import com.meldedor.jmeter.plugin.hls.sampler.SampleResultNotifier;
import com.meldedor.jmeter.plugin.hls.sampler.SampleType;
import com.meldedor.jmeter.plugin.hls.sampler.VideoStreamingUtils;
import com.meldedor.jmeter.plugin.hls.util.HttpWebClient;
import com.meldedor.jmeter.plugin.hls.util.MapUtils;
import com.meldedor.jmeter.plugin.hls.util.UbkByteArrayInputStream;
import com.meldedor.jmeter.plugin.videostreaming.parser.AbstractParser;
import com.meldedor.jmeter.plugin.videostreaming.parser.AudioInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.ChunkElement;
import com.meldedor.jmeter.plugin.videostreaming.parser.EncryptionInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.IPlaylist;
import com.meldedor.jmeter.plugin.videostreaming.parser.StreamInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.SubtitlesInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.UlpStreamingInfo;
import com.meldedor.jmeter.plugin.videostreaming.parser.VideoInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.protocol.http.util.HTTPConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>HLSPlaylistParser</code> parses m3u8 master and media playlists line by line.
 * It returns a model of the playlist with time-ordered chunks. In a live playlist, chunks already
 * returned are not returned again.
 */
public class HLSPlaylistParser extends AbstractParser<IPlaylist> {
    /**
     * Logger for class HLSPlaylistParser
     */
    private static final Logger logger;
    private static final String[] stringTable;

    // decodes the string table
    static {
        String[] decoded = new String[109];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char partLength = '\u0005';
        int pos = -1;
        decoding: while (true) {
            pos++;
            String part = packed.substring(pos, Math.min(pos + partLength, packed.length()));
            int segment = -1;
            while (true) {
                String value = decode(toChars(part));
                switch (segment) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            break;
                        }
                        break decoding;
                    default:
                        decoded[count++] = value;
                        if ((pos += partLength) < packedLength) {
                            partLength = packed.charAt(pos);
                            continue decoding;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        partLength = '\u0013';
                        pos = -1;
                        break;
                }
                pos++;
                part = packed.substring(pos, Math.min(pos + partLength, packed.length()));
                segment = 0;
            }
        }
        stringTable = decoded;
        LM.getInstance().validate();
        logger = LoggerFactory.getLogger(HLSPlaylistParser.class);
    }

    public HLSPlaylistParser(HttpWebClient httpWebClient, SampleResultNotifier sampleResultNotifier) {
        super(httpWebClient, sampleResultNotifier);
    }

    /**
     * Parses a media playlist.
     */
    Playlist parsePlaylist(HLSSampler.Context context, URL streamUrl, InputStream streamContent) throws Exception {
        int lineNumber = 0;
        String streamType = null;
        Integer version = null;
        long start = System.currentTimeMillis();

        List<ChunkElement> chunks = new ArrayList<>(100);
        ElementBuilder elementBuilder = new ElementBuilder();
        long targetDurationMillis = -1L;
        int mediaSeq = 0;
        Float startOffset = null;
        boolean startPrecise = false;
        boolean startTagSeen = false;

        String[] startOffsetContext = context.getStartOffset();
        if (startOffsetContext != null) {
            startOffset = Float.valueOf(startOffsetContext[0]);
            startPrecise = stringTable[49].equalsIgnoreCase(startOffsetContext[1]);
        }

        EncryptionInfo encryptionKeyInfo = null;
        boolean headerExpected = true;

        float bufferedDurationMillis = 0f;
        boolean bufferTargetSet = false;
        float bufferTargetMillis = 0;

        Map<String, String> variables = new HashMap<>();
        String contents = readContent(streamUrl, streamContent);

        if (!isLivePlaylist(contents)) {
            bufferTargetMillis = context.getBufferDuration().longValue();
            bufferTargetSet = true;
        }

        boolean endListPresent = contents.indexOf(stringTable[74]) >= 0;

        try (Reader stringReader = new StringReader(contents);
                BufferedReader reader = new BufferedReader(stringReader, 200)) {
            String previousUlpUrl = null;
            String resolvedUlpUrl = null;
            String ulpUrl;

            while ((ulpUrl = reader.readLine()) != null) {
                if (ulpUrl.length() > 0) {
                    ulpUrl = substituteVariables(ulpUrl, lineNumber, variables);

                    if (ulpUrl.startsWith(stringTable[45])) {
                        if (headerExpected) {
                            validateHeader(lineNumber, ulpUrl);
                            headerExpected = false;
                        } else if (ulpUrl.startsWith(stringTable[28])) {
                            parseExtInf(ulpUrl, lineNumber, elementBuilder);
                        } else if (ulpUrl.startsWith(stringTable[74])) {
                            endListPresent = true;
                        } else if (ulpUrl.startsWith(stringTable[31])) {
                            if (targetDurationMillis != -1L) {
                                throw new ParseException(ulpUrl, lineNumber, stringTable[39]);
                            }
                            targetDurationMillis = parseDurationMillis(ulpUrl, lineNumber);
                        } else if (ulpUrl.startsWith(stringTable[87])) {
                            mediaSeq = parseMediaSequence(ulpUrl, lineNumber);
                        } else if (ulpUrl.startsWith(stringTable[35])) {
                            parseByteRange(ulpUrl, lineNumber, elementBuilder);
                        } else if (ulpUrl.startsWith(stringTable[96])) {
                            // tag accepted without further processing
                        } else if (ulpUrl.startsWith(stringTable[50])) {
                            if (!parseStreamInfo(elementBuilder, ulpUrl)) {
                                throw new ParseException(ulpUrl, lineNumber, stringTable[47]);
                            }
                        } else if (ulpUrl.startsWith(stringTable[3])) {
                            encryptionKeyInfo = parseEncryptionInfo(ulpUrl, lineNumber);
                        } else if (ulpUrl.startsWith(stringTable[27])) {
                            if (streamType != null) {
                                throw new ParseException(ulpUrl, lineNumber, stringTable[34]);
                            }
                            streamType = parseStringValue(ulpUrl, lineNumber);
                        } else if (ulpUrl.startsWith(stringTable[55])) {
                            if (version != null) {
                                throw new ParseException(ulpUrl, lineNumber, stringTable[59]);
                            }
                            version = parseIntValue(ulpUrl, lineNumber);
                        } else if (ulpUrl.startsWith(stringTable[12])) {
                            if (startTagSeen) {
                                throw new ParseException(ulpUrl, lineNumber, stringTable[38]);
                            }
                            startTagSeen = true;
                            String[] offsetValues = parseStartAttributes(ulpUrl, lineNumber);
                            startOffset = Float.valueOf(offsetValues[0]);
                            startPrecise = stringTable[98].equalsIgnoreCase(offsetValues[1]);
                        } else if (ulpUrl.startsWith(stringTable[77])) {
                            defineVariable(ulpUrl, lineNumber, context, variables);
                        } else if (ulpUrl.startsWith(stringTable[108])) {
                            // discontinuity
                            elementBuilder.setDiscontinuity(true);
                        } else {
                            logger.debug(stringTable[106], ulpUrl);
                        }
                    } else if (ulpUrl.startsWith("")) {
                        logger.debug(stringTable[37], ulpUrl);
                    } else {
                        if (headerExpected) {
                            validateHeader(lineNumber, ulpUrl);
                        }

                        if (mediaSeq <= context.getLastMediaSequence()) {
                            // chunk already returned: skipped, the line is not counted
                            mediaSeq++;
                            elementBuilder.reset();
                            continue;
                        }
                        elementBuilder.setMediaSequence(mediaSeq);
                        elementBuilder.setEncryptionInfo(encryptionKeyInfo);
                        if (!ulpUrl.equals(previousUlpUrl)) {
                            resolvedUlpUrl = resolveUrl(streamUrl, ulpUrl).toString();
                            previousUlpUrl = ulpUrl;
                        }
                        elementBuilder.setUri(resolvedUlpUrl);

                        ChunkElement chunkElement = elementBuilder.build();
                        chunks.add(chunkElement);

                        float trimmedDurationMillis = trimBufferedDuration(streamType, chunks, bufferedDurationMillis);

                        context.setLastMediaSequence(mediaSeq);
                        mediaSeq++;
                        float elementDurationMillis = chunkElement.getDuration() * 1000.0F;
                        bufferedDurationMillis = trimmedDurationMillis + elementDurationMillis;

                        elementBuilder.reset();

                        if (!bufferTargetSet) {
                            if (stringTable[97].equals(streamType)) {
                                bufferTargetMillis = context.getBufferDuration().longValue();
                            } else {
                                float targetBufferMillis = targetDurationMillis > 0L
                                        ? targetDurationMillis * bufferedTargetDurations : 0.0F;
                                bufferTargetMillis = adjustDelay(targetBufferMillis, elementDurationMillis);
                            }
                            bufferTargetSet = true;
                        }
                        if (stringTable[97].equals(streamType)
                                && matchesFilterDelay(bufferedDurationMillis, bufferTargetMillis)) {
                            break;
                        }
                    }
                }
                lineNumber++;
            }
        }

        if (lineNumber == 0) {
            throw new IllegalStateException(stringTable[42] + VideoStreamingUtils.formatUrl(streamUrl.toExternalForm()) + stringTable[102]);
        }

        long streamParsingTimeMillis = System.currentTimeMillis() - start;

        dropOldChunk(streamType, chunks, targetDurationMillis, streamParsingTimeMillis);

        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[94], streamParsingTimeMillis, chunks.size());
        }

        return new Playlist(streamUrl, Collections.unmodifiableList(chunks),
                endListPresent || stringTable[97].equals(streamType),
                targetDurationMillis, streamType, version, startOffset,
                startPrecise, "", false, "", 0L);
    }

    private String readContent(URL streamUrl, InputStream streamContent) throws IOException {
        if (streamContent instanceof UbkByteArrayInputStream) {
            UbkByteArrayInputStream bais = (UbkByteArrayInputStream) streamContent;
            return new String(bais.getBuffer(), bais.getOffset(), bais.getLength(), stringTable[0]);
        }
        if (streamContent instanceof ByteArrayInputStream) {
            ByteArrayInputStream bais = (ByteArrayInputStream) streamContent;
            int available = bais.available();
            byte[] buff = new byte[available];
            bais.read(buff, 0, available);
            return new String(buff, stringTable[93]);
        }
        if (streamContent == null) {
            throw new IllegalArgumentException(stringTable[68] + VideoStreamingUtils.formatUrl(streamUrl.toExternalForm()));
        }
        return IOUtils.toString(streamContent, stringTable[93]);
    }

    private float trimBufferedDuration(String type, List<ChunkElement> chunks, float bufferedDuration) {
        if (stringTable[97].equals(type)) {
            return bufferedDuration;
        }
        if (chunks.size() <= HLSSampler.MAX_BUFFERED_CHUNKS) {
            return bufferedDuration;
        }
        ChunkElement removedElement = chunks.remove(0);
        bufferedDuration -= removedElement.getDuration() * 1000.0F;
        return bufferedDuration;
    }

    /**
     * If the parsing time is greater than half of the target duration, drops the oldest chunk.
     */
    private void dropOldChunk(String type, List<ChunkElement> chunks, long targetDurationMillis, long streamParsingTimeMillis) {
        if (stringTable[97].equals(type)) {
            return;
        }
        if (streamParsingTimeMillis > targetDurationMillis / 2L && !chunks.isEmpty()) {
            chunks.remove(0);
            logger.debug(stringTable[8]);
        }
    }

    private boolean isLivePlaylist(String contents) {
        int posKey = contents.indexOf(stringTable[4]);
        if (posKey >= 0) {
            String source = contents.substring(posKey,
                    posKey + stringTable[27].length() + "".length() + stringTable[91].length() + 10);
            if (source.indexOf(stringTable[71]) >= 0) {
                return false;
            }
        }
        return contents.indexOf(stringTable[76]) < 0;
    }

    /**
     * Retrieves the M3U8 attributes as pair of values.
     *
     * @param line the line to be parsed
     */
    static List<String[]> parseAttributes(String line) {
        List<String[]> values = new ArrayList<>();
        int pos = line.indexOf(':');
        while (pos >= 0) {
            if (pos >= line.length()) {
                return values;
            }
            pos++;
            int endAttr = line.indexOf('=', pos);
            String key = line.substring(pos, endAttr).trim();
            pos = endAttr;
            pos++;
            String val;
            if (line.charAt(pos) == '"') {
                pos++;
                // a quoted value without closing quote ends with the line
                int quotation = line.indexOf('"', pos);
                int endOfValue = quotation != -1 ? quotation : line.length();
                val = line.substring(pos, endOfValue);
                pos = endOfValue;
                pos++;
            } else {
                int comma = line.indexOf(',', pos);
                int endOfValue = comma != -1 ? comma : line.length();
                val = line.substring(pos, endOfValue);
                pos = endOfValue;
            }
            values.add(new String[]{key, val});
        }
        return values;
    }

    /**
     * Parses the stream inf attributes and sets them on the builder.
     *
     * @param builder the Playlist builder
     * @param line the line to be parsed
     */
    private boolean parseStreamInfo(ElementBuilder builder, String line) {
        try {
            String codecs = "";
            String videoGrp = "";
            String subsGrp = "";
            int bwValue = -1;
            String audioGrp = "";
            String height = null;

            for (String[] attr : parseAttributes(line)) {
                String key = attr[0];
                String value = attr[1];
                if (key.contentEquals(stringTable[53])) {
                    // attribute ignored
                } else if (key.equals(stringTable[84])) {
                    audioGrp = value;
                } else if (key.equals(stringTable[90])) {
                    subsGrp = value;
                } else if (key.equals(stringTable[20])) {
                    bwValue = Integer.parseInt(value);
                } else if (key.equals(stringTable[62])) {
                    height = value;
                } else if (key.equals(stringTable[52])) {
                    videoGrp = value;
                } else if (key.contentEquals(stringTable[9])) {
                    codecs = value;
                } else {
                    logger.debug(stringTable[24], key, value);
                }
            }

            builder.setStreamInfo(bwValue,
                    StringUtils.isNotEmpty(subsGrp) ? subsGrp : null,
                    StringUtils.isNotEmpty(videoGrp) ? videoGrp : null,
                    StringUtils.isNotEmpty(codecs) ? codecs : null,
                    audioGrp, height);
            return true;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            logger.error(stringTable[1], line, e);
            return false;
        }
    }

    /**
     * Builds the corresponding audio, video or subtitles rendition.
     */
    boolean parseMediaRendition(String line, HLSSampler.Context context, Map<String, AudioInfo> audios,
            Map<String, SubtitlesInfo> subtitles, Map<String, VideoInfo> videos) {
        try {
            boolean audioType = false;
            boolean videoType = false;
            String groupId = "";
            String name = "";
            boolean defaultFlag = false;
            String uri = "";
            String language = "";

            for (String[] attr : parseAttributes(line)) {
                String key = attr[0];
                String value = attr[1];
                if (stringTable[100].equals(key)) {
                    String type = value.trim();
                    if (stringTable[51].equalsIgnoreCase(type)) {
                        audioType = true;
                    } else if (context.isVideoRenditionEnabled() && stringTable[57].equalsIgnoreCase(type)) {
                        videoType = true;
                    } else if (!context.isSubtitlesEnabled() || !stringTable[25].equalsIgnoreCase(type)) {
                        // rendition type not handled
                        return true;
                    }
                } else if (stringTable[23].equals(key)) {
                    groupId = value;
                } else if (stringTable[14].equals(key)) {
                    uri = value;
                } else if (stringTable[63].equals(key)) {
                    defaultFlag = stringTable[98].equalsIgnoreCase(value);
                } else if (stringTable[46].equals(key)) {
                    language = value;
                } else if (stringTable[66].equals(key)) {
                    name = value;
                } else {
                    logger.debug(stringTable[72], key, value);
                }
            }

            if (StringUtils.isNotEmpty(uri)) {
                if (audioType) {
                    AudioInfo audioInfo = audios.get(groupId);
                    if (audioInfo == null || (!audioInfo.getLanguage().equalsIgnoreCase(context.getAudioLanguage())
                            && (language.equalsIgnoreCase(context.getAudioLanguage())
                            || (!audioInfo.isDefault() && defaultFlag)))) {
                        audios.put(groupId, new AudioRendition(groupId, uri, defaultFlag, language));
                    }
                } else if (videoType) {
                    if (name.equalsIgnoreCase(context.getVideoName())) {
                        videos.put(groupId, new VideoRendition(groupId, uri, defaultFlag, language, name));
                    }
                } else {
                    SubtitlesInfo subtitlesInfo = subtitles.get(groupId);
                    if (subtitlesInfo == null || (!subtitlesInfo.getLanguage().equalsIgnoreCase(context.getSubtitlesLanguage())
                            && (language.equalsIgnoreCase(context.getSubtitlesLanguage())
                            || (!subtitlesInfo.isDefault() && defaultFlag)))) {
                        subtitles.put(groupId, new SubtitlesRendition(groupId, uri, defaultFlag, language));
                    }
                }
            }
            return true;
        } catch (IndexOutOfBoundsException e) {
            logger.error(stringTable[56], line, e);
            return false;
        }
    }

    private URI parseUri(String uri) {
        try {
            return URI.create(uri);
        } catch (IllegalArgumentException iae) {
            // the uri points to a file in the case of a local stream
            return new File(uri).toURI();
        }
    }

    /**
     * Converts the tag m3u8 target duration to a value in millis.
     */
    private long parseDurationMillis(String line, int linePos) throws ParseException {
        return Math.round(parseFloatAttribute(line, linePos, PlaylistPatterns.TARGET_DURATION_PATTERN, stringTable[36]) * 1000.0);
    }

    /**
     * Converts the tag m3u8 media sequence to an int value.
     */
    private int parseMediaSequence(String line, int linePos) throws ParseException {
        return (int) parseLongAttribute(line, linePos, PlaylistPatterns.MEDIA_SEQUENCE_PATTERN, stringTable[40]);
    }

    /**
     * Converts the tag m3u8 byterange to a length and an optional offset.
     */
    static void parseByteRange(String line, int lineno, ElementBuilder builder) throws ParseException {
        int colon = line.indexOf(':');
        int length = line.length();
        if (colon == -1 || colon == length - 1) {
            throw new ParseException(line, lineno, stringTable[18]);
        }
        try {
            int at = line.indexOf('@', colon);
            int end = at == -1 ? length : at;
            builder.setByteRangeLength(Long.valueOf(line.substring(colon + 1, end).trim()));
            if (at != -1 && at != length - 1) {
                builder.setByteRangeStart(Long.valueOf(line.substring(at + 1, length)));
            }
        } catch (NumberFormatException nfe) {
            throw new ParseException(line, lineno, nfe);
        }
    }

    /**
     * Gets the string value corresponding to the tag.
     *
     * @throws ParseException
     */
    private String parseStringValue(String line, int lineno) throws ParseException {
        return parseTagValue(line, lineno);
    }

    /**
     * Converts the tag m3u8 value to an int value.
     */
    private int parseIntValue(String line, int lineno) throws ParseException {
        return (int) parseLongAttribute(line, lineno, PlaylistPatterns.INT_VALUE_PATTERN, stringTable[11]);
    }

    private float parseFloatAttribute(String line, int linePos, Pattern pattern, String msg) throws ParseException {
        Matcher matcher = pattern.matcher(line);
        if ((matcher.find() || matcher.matches()) && matcher.groupCount() >= 1) {
            try {
                return Float.parseFloat(matcher.group(1));
            } catch (NumberFormatException nfe) {
                throw new ParseException(line, linePos, nfe);
            }
        }
        throw new ParseException(line, linePos, msg + stringTable[103]);
    }

    private long parseLongAttribute(String line, int lineno, Pattern pattern, String msg) throws ParseException {
        Matcher matcher = pattern.matcher(line);
        if ((matcher.find() || matcher.matches()) && matcher.groupCount() >= 1) {
            try {
                return Long.parseLong(matcher.group(1));
            } catch (NumberFormatException nfe) {
                throw new ParseException(line, lineno, nfe);
            }
        }
        throw new ParseException(line, lineno, msg + stringTable[16]);
    }

    /**
     * Checks whether the line is the m3u8 header.
     */
    private void validateHeader(int lineno, String line) throws ParseException {
        if (!line.startsWith(stringTable[13])) {
            throw new ParseException(line, lineno, stringTable[95]);
        }
    }

    /**
     * Inspects the EXTINF tags to retrieve the following elements:
     * <ul>
     * <li>Duration</li>
     * <li>Element title</li>
     * </ul>
     *
     * @throws ParseException
     */
    static void parseExtInf(String line, int lineno, ElementBuilder builder) throws ParseException {
        int colon = line.indexOf(':');
        int length = line.length();
        if (colon == -1 || colon == length - 1) {
            throw new ParseException(line, lineno, stringTable[88]);
        }
        try {
            int comma = line.indexOf(',', colon);
            int end = comma == -1 ? length : comma;
            String duration = line.substring(colon + 1, end).trim();
            String name = "";
            if (comma != -1 && comma != length - 1) {
                name = line.substring(comma + 1, length);
            }
            builder.setDuration(Float.parseFloat(duration)).setLabel(name);
        } catch (NumberFormatException e) {
            throw new ParseException(line, lineno, e);
        }
    }

    String[] parseStartAttributes(String line, int lineno) throws ParseException {
        Matcher matcher = PlaylistPatterns.START_PATTERN.matcher(line);
        if (!((matcher.find() || matcher.matches()) && matcher.groupCount() >= 1)) {
            throw new ParseException(line, lineno, stringTable[54]);
        }
        String timeOffset = matcher.group(1);
        String precise = matcher.group(2);
        if (precise == null) {
            precise = stringTable[33];
        }
        return new String[]{timeOffset, precise};
    }

    /**
     * Inspects the key tags to get the encryption method and the key location (if any).
     *
     * @throws ParseException
     */
    private EncryptionInfo parseEncryptionInfo(String line, int lineno) throws ParseException {
        Matcher matcher = PlaylistPatterns.ENCRYPTION_KEY_PATTERN.matcher(line);
        if (!((matcher.find() || matcher.matches()) && matcher.groupCount() >= 1)) {
            throw new ParseException(line, lineno, stringTable[83] + line);
        }
        String method = matcher.group(1);

        if (stringTable[92].equalsIgnoreCase(method)) {
            return null;
        }

        String uri = matcher.group(3);

        return new EncryptionKeyInfo(uri != null ? parseUri(uri) : null, method);
    }

    /**
     * Retrieves the value of the tag.
     *
     * @param line   Line to be inspected.
     * @param lineno Line number.
     * @return The value corresponding to the tag
     * @throws ParseException - Thrown if data corresponding to the tag is not found.
     */
    private String parseTagValue(String line, int lineno) throws ParseException {
        Matcher matcher = PlaylistPatterns.TAG_VALUE_PATTERN.matcher(line);
        if ((matcher.find() || matcher.matches()) && matcher.groupCount() >= 1) {
            try {
                return matcher.group(1);
            } catch (Exception e) {
                throw new ParseException(line, lineno, e);
            }
        }
        throw new ParseException(line, lineno, stringTable[43]);
    }

    /**
     * Stores the variable record (NAME/VALUE, or IMPORT taken from the context).
     *
     * @throws ParseException - Thrown if an imported variable is undefined in the context,
     *                        or if the variable is already defined.
     */
    void defineVariable(String line, int lineno, HLSSampler.Context context, Map<String, String> variables) throws ParseException {
        String[] queryParams = parseStreamAttributes(line, lineno);
        String avar = queryParams[0];
        String avalue;
        if (queryParams.length == 1) {
            avalue = context.getVariable(avar);
            if (avalue == null) {
                throw new ParseException(line, lineno,
                        stringTable[81] + avar + stringTable[75]);
            }
        } else {
            avalue = queryParams[1];
        }

        Object previous = MapUtils.put(variables, avar, avalue);
        if (previous != null) {
            throw new ParseException(line, lineno,
                    stringTable[81] + avar + stringTable[65]);
        }
    }

    /**
     * Checks whether the context accepts the given NAME/VALUE pair.
     *
     * @throws ParseException
     */
    void requireVariable(String line, int lineno, HLSSampler.Context context) throws ParseException {
        String[] queryVar = parseStreamAttributes(line, lineno);

        if (queryVar.length < 2) {
            throw new ParseException(line, lineno, stringTable[86]);
        }
        String name = queryVar[0];

        if (!context.matchesParameter(name, queryVar[1])) {
            throw new ParseException(line, lineno,
                    stringTable[58] + name + stringTable[6]);
        }
    }

    /**
     * Returns either the NAME/VALUE pair or the single IMPORT value.
     */
    private String[] parseStreamAttributes(String line, int lineNumber) throws ParseException {
        List<String[]> attributes = parseAttributes(line);
        String nameAttr = null;
        String valueAttr = null;
        String importAttr = null;

        for (String[] keyValue : attributes) {
            String attrName = keyValue[0];
            String attrValue = keyValue[1];

            if (stringTable[32].equals(attrName)) {
                nameAttr = attrValue;
            } else if (stringTable[5].equals(attrName)) {
                valueAttr = attrValue;
            } else if (stringTable[89].equals(attrName)) {
                importAttr = attrValue;
            } else {
                logger.debug(stringTable[105], attrName, attrValue);
            }
        }

        // either NAME/VALUE OR IMPORT
        if (nameAttr != null && valueAttr != null && importAttr == null) {
            return new String[]{nameAttr, valueAttr};
        } else if (importAttr != null && nameAttr == null && valueAttr == null) {
            return new String[]{importAttr};
        } else {
            throw new ParseException(line, lineNumber, stringTable[10]);
        }
    }

    /**
     * Substitutes variable references within a line with their defined values.
     *
     * @throws ParseException - Thrown if a variable reference has no matching definition.
     */
    String substituteVariables(String uriLine, int lineno, Map<String, String> variables)
            throws ParseException {
        String substituted = uriLine;
        int refStart = substituted.indexOf(stringTable[26]);

        while (refStart >= 0) {
            if (refStart >= substituted.length()) {
                return substituted;
            }
            refStart += 2;
            int end = substituted.indexOf('}', refStart);
            String name = substituted.substring(refStart, end);

            String value = variables.get(name);

            if (value == null) {
                throw new ParseException(uriLine, lineno,
                        stringTable[81] + name + stringTable[104]);
            }
            substituted = substituted
                    .replace(stringTable[64] + name + "", value);
            refStart = substituted.indexOf(stringTable[64], refStart);
        }

        return substituted;
    }

    /**
     * Records the selection attributes in the context. Always returns true.
     */
    boolean parseSelectionAttributes(String pairDef, int lineNo, HLSSampler.Context context) {
        String width = null;
        String height = null;
        String codecs = null;
        for (String[] keyPair : parseAttributes(pairDef)) {
            if (keyPair.length > 1) {
                String name = keyPair[0];
                String value = keyPair[1];

                if (stringTable[2].contentEquals(name)) {
                    width = value;
                } else if (stringTable[15].contentEquals(name)) {
                    height = value;
                } else if (stringTable[21].contentEquals(name)) {
                    codecs = value;
                } else {
                    logger.debug(stringTable[22], name, value);
                }
            }
        }
        if (width == null) {
            return true;
        }
        if (codecs == null) {
            return true;
        }
        if (height == null) {
            MapUtils.put(context.getSelectionAttributes(), width, codecs);
        }
        return true;
    }

    @Override
    public IPlaylist parseMediaPlaylist(HLSSampler.Context context, InputStream dataStream, URL streamUrl, boolean reloaded, Long bandwidth)
            throws Exception {
        Playlist playlist = parsePlaylist(context, streamUrl, dataStream);
        setChunkBandwidth(playlist, bandwidth.longValue());
        return playlist;
    }

    private static final class PlaylistVariant {
        long bandwidth;
        URL audioUrl;
        URL videoUrl;
        URL subtitlesUrl;
        String audioGroup;
        String subtitlesGroup;
        String videoGroup;
        String codecs;
    }

    /**
     * Parses the master playlist from the given stream and loads the variant playlists.
     *
     * @return the UlpStreamingInfo comprising the playlists listed in the master playlist
     * @throws ParseException
     */
    @Override
    public UlpStreamingInfo parseMasterPlaylist(HLSSampler.Context context, InputStream content, URL baseUrl)
            throws Exception, IOException {
        ElementBuilder builder = new ElementBuilder();
        boolean variantExpected = false;
        context.reset();

        Map<Long, PlaylistVariant> variants = new HashMap<>();
        Map<String, AudioInfo> variantWithAudios = new HashMap<>(3);
        Map<String, SubtitlesInfo> variantWithSubtitles = null;
        Map<String, VideoInfo> variantWithVideos = null;

        if (context.isSubtitlesEnabled()) {
            variantWithSubtitles = new HashMap<>(3);
        }
        if (context.isVideoRenditionEnabled()) {
            variantWithVideos = new HashMap<>(3);
        }

        UlpStreamingInfo uiStreamInfo = new UlpStreamingInfo();

        try (Reader streamReader = new InputStreamReader(content);
                BufferedReader reader = new BufferedReader(streamReader)) {
            boolean headerExpected = true;
            int lineNumber = 0;
            String ulp;
            while ((ulp = reader.readLine()) != null) {
                String trimmed = ulp.trim();
                if (trimmed.length() > 0) {
                    String line = substituteVariables(trimmed, lineNumber, context.getVariables());
                    if (line.startsWith(stringTable[99])) {
                        if (headerExpected) {
                            validateHeader(lineNumber, line);
                            headerExpected = false;
                        } else if (line.startsWith(stringTable[44])) {
                            if (!parseStreamInfo(builder, line)) {
                                throw new ParseException(line, lineNumber, stringTable[73]);
                            }
                            variantExpected = true;
                        } else {
                            if (line.startsWith(stringTable[101])
                                    && !parseMediaRendition(line, context, variantWithAudios, variantWithSubtitles, variantWithVideos)) {
                                throw new ParseException(line, lineNumber, stringTable[19]);
                            }
                            if (line.startsWith(stringTable[82])) {
                                requireVariable(line, lineNumber, context);
                            } else if (line.startsWith(stringTable[70])) {
                                if (context.getStartOffset() != null) {
                                    throw new ParseException(line, lineNumber, stringTable[78]);
                                }
                                context.setStartOffset(parseStartAttributes(line, lineNumber));
                            } else if (line.startsWith(stringTable[107])) {
                                if (!parseSelectionAttributes(line, lineNumber, context)) {
                                    throw new ParseException(line, lineNumber, stringTable[60]);
                                }
                            }
                        }
                    } else if (line.startsWith("")) {
                        logger.debug(stringTable[41], line);
                    } else {
                        if (headerExpected) {
                            validateHeader(lineNumber, line);
                        }
                        URL url = resolveUrl(baseUrl, line);
                        if (logger.isDebugEnabled()) {
                            logger.debug(stringTable[79], baseUrl, url);
                        }
                        if (variantExpected) {
                            StreamInfo streamInfo = builder.buildStreamInfo();
                            PlaylistVariant variant = new PlaylistVariant();
                            variant.bandwidth = streamInfo.getBitrate();
                            variant.videoUrl = url;
                            variant.audioGroup = streamInfo.getAudioGroup();
                            variant.subtitlesGroup = streamInfo.getSubtitlesGroup();
                            variant.videoGroup = streamInfo.getVideoGroup();
                            variant.codecs = streamInfo.getCodecs();
                            variants.put(variant.bandwidth, variant);
                            variantExpected = false;
                        }
                        builder.reset();
                    }
                }
                lineNumber++;
            }

            if (lineNumber == 0) {
                throw new IllegalStateException(stringTable[7] + VideoStreamingUtils.formatUrl(baseUrl.toExternalForm()) + stringTable[61]);
            }

            // Filter by supported codecs
            Map<Long, PlaylistVariant> filteredVariants = filterByCodecs(context, variants);

            // Set variant URIs
            resolveAudioUrls(baseUrl, filteredVariants, variantWithAudios);
            if (variantWithSubtitles != null) {
                resolveSubtitleUrls(baseUrl, filteredVariants, variantWithSubtitles);
            }
            if (variantWithVideos != null && !variantWithVideos.isEmpty()) {
                resolveVideoUrls(baseUrl, filteredVariants, variantWithVideos);
            }

            // Add variants: the closest to the requested bandwidth, or all of them
            if (!filteredVariants.isEmpty()) {
                if (context.getBandwidth() != null) {
                    addVariantPlaylists(context, uiStreamInfo,
                            filteredVariants.get(Long.valueOf(VideoStreamingUtils.findClosest(context.getBandwidth().longValue(),
                                    filteredVariants.keySet()))));
                } else {
                    long lastMediaSequence = context.getLastMediaSequence();
                    for (PlaylistVariant variant : filteredVariants.values()) {
                        context.setLastMediaSequence(lastMediaSequence);
                        addVariantPlaylists(context, uiStreamInfo, variant);
                    }
                }
            }

            if (uiStreamInfo.getVideoPlaylists().isEmpty()) { // the container playlist is a media playlist (no variant playlists)
                Long requestedBandwidth = context.getBandwidth();
                long bandwidth;
                if (requestedBandwidth == null) {
                    bandwidth = 0L;
                } else {
                    bandwidth = context.getBandwidth();
                }

                Map<String, Object> mapStreamInfo = new HashMap<>();
                mapStreamInfo.put(stringTable[69], bandwidth);

                Playlist mediaPlaylist = loadVariantPlaylist(context, baseUrl, mapStreamInfo, "");
                setChunkBandwidth(mediaPlaylist, bandwidth);
                mediaPlaylist.setBaseUrl(baseUrl.toExternalForm());
                uiStreamInfo.getMediaPlaylists().put(bandwidth, mediaPlaylist);
            }
        }
        return uiStreamInfo;
    }

    /**
     * Filters the given variants with the codec filter of the context.
     *
     * @param variants the collection of playlist variants (contained in the container playlist)
     * @return all playlist variants whose codecs declaration contains the codec filter,
     * or all variants if the filter is empty or nothing matched.
     */
    private Map<Long, PlaylistVariant> filterByCodecs(HLSSampler.Context context, Map<Long, PlaylistVariant> variants) {
        Map<Long, PlaylistVariant> filteredVariants = new HashMap<>(variants.size());
        String codecFilter = context.getCodecFilter();
        if (codecFilter.isEmpty()) {
            return variants;
        }
        for (Map.Entry<Long, PlaylistVariant> variant : variants.entrySet()) {
            String codecs = variant.getValue().codecs;
            if (codecs != null && codecs.contains(codecFilter)) {
                filteredVariants.put(variant.getKey(), variant.getValue());
            }
        }
        if (filteredVariants.isEmpty()) {
            return variants;
        }
        return filteredVariants;
    }

    /**
     * Resolves audio group names with their corresponding URIs.
     *
     * @param streamUrl         the playlist URI
     * @param filteredVariants  the variants to be updated by this method
     * @param variantWithAudios the audio renditions by group
     */
    private void resolveAudioUrls(URL streamUrl, Map<Long, PlaylistVariant> filteredVariants, Map<String, AudioInfo> variantWithAudios)
            throws Exception {
        for (PlaylistVariant variant : filteredVariants.values()) {
            if (variant.audioGroup != null) {
                AudioInfo audioInfo = variantWithAudios.get(variant.audioGroup);
                if (audioInfo != null) {
                    variant.audioUrl = resolveUrl(streamUrl, audioInfo.getUri());
                }
            }
        }
    }

    /**
     * Resolves subtitles group names with their corresponding URIs.
     *
     * @param streamUrl            the playlist URI
     * @param filteredVariants     the variants to be updated by this method
     * @param variantWithSubtitles the subtitles renditions by group
     */
    private void resolveSubtitleUrls(URL streamUrl, Map<Long, PlaylistVariant> filteredVariants, Map<String, SubtitlesInfo> variantWithSubtitles)
            throws Exception {
        for (PlaylistVariant variant : filteredVariants.values()) {
            if (variant.subtitlesGroup != null) {
                SubtitlesInfo subtitlesInfo = variantWithSubtitles.get(variant.subtitlesGroup);
                if (subtitlesInfo != null) {
                    variant.subtitlesUrl = resolveUrl(streamUrl, subtitlesInfo.getUri());
                }
            }
        }
    }

    /**
     * Resolves videos group names with their corresponding URIs.
     *
     * @param streamUrl         the playlist URI
     * @param filteredVariants  the variants to be updated by this method
     * @param variantWithVideos the video renditions by group
     */
    private void resolveVideoUrls(URL streamUrl, Map<Long, PlaylistVariant> filteredVariants, Map<String, VideoInfo> variantWithVideos)
            throws Exception {
        for (PlaylistVariant variant : filteredVariants.values()) {
            if (variant.videoGroup != null) {
                VideoInfo videoInfo = variantWithVideos.get(variant.videoGroup);
                if (videoInfo != null) {
                    variant.videoUrl = resolveUrl(streamUrl, videoInfo.getUri());
                }
            }
        }
    }

    /**
     * Adds the video, audio and subtitles playlists of the given variant.
     */
    private void addVariantPlaylists(HLSSampler.Context context, UlpStreamingInfo uiStreamInfo, PlaylistVariant variant)
            throws Exception {
        Map<String, Object> mapStreamInfo = new HashMap<>(2);
        mapStreamInfo.put(stringTable[29], variant.bandwidth);

        // the last media sequence is restored before loading each rendition
        long lastMediaSequence = context.getLastMediaSequence();
        Playlist videoPlaylist = loadVariantPlaylist(context, variant.videoUrl, mapStreamInfo, SampleType.Video.name());
        Long bandwidth = variant.bandwidth;
        uiStreamInfo.getVideoPlaylists().add(videoPlaylist);

        if (variant.audioUrl != null) {
            context.setLastMediaSequence(lastMediaSequence);
            Playlist audioPlaylist = loadVariantPlaylist(context, variant.audioUrl, mapStreamInfo, SampleType.Audio.name());
            uiStreamInfo.getAudioPlaylists().put(bandwidth, audioPlaylist);
        }

        if (variant.subtitlesUrl != null) {
            context.setLastMediaSequence(lastMediaSequence);
            Playlist subtitlesPlaylist = loadVariantPlaylist(context, variant.subtitlesUrl, mapStreamInfo, SampleType.Subtitles.name());
            uiStreamInfo.getSubtitlesPlaylists().put(bandwidth, subtitlesPlaylist);
        }
    }

    /**
     * Loads the playlist at the given location, from the cache when available.
     */
    private Playlist loadVariantPlaylist(HLSSampler.Context context, URL url, Map<String, Object> meta, String label) throws Exception {
        String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        Playlist playlist;
        if (isCached(context, url, timestamp)) {
            playlist = (Playlist) loadCached(context, url, timestamp, null, meta);
            download(context, url, true, label);
        } else {
            byte[] content = fetchPlaylistBytes(context, url, label);
            playlist = (Playlist) parseStream(context, url, new ByteArrayInputStream(content), meta);
        }
        return playlist;
    }

    /**
     * Builds the playlist and resolves its chunk URLs against the stream url.
     */
    private IPlaylist buildPlaylist(HLSSampler.Context context, URL streamUrl, InputStream dataStream, long bandwidth) throws Exception {
        Playlist playlist = parsePlaylist(context, streamUrl, dataStream);
        setChunkBandwidth(playlist, bandwidth);
        String baseUri = streamUrl.toExternalForm();
        playlist.setBaseUrl(baseUri);
        URL url = new URL(baseUri);
        for (ChunkElement chunk : playlist.getChunks()) {
            chunk.setUrl(resolveUrl(url, chunk.getUrl()).toExternalForm());
        }
        return playlist;
    }

    protected byte[] fetchPlaylistBytes(HLSSampler.Context context, URL streamUrl, String tag)
            throws URISyntaxException, IOException {
        return download(context, streamUrl, false, tag);
    }

    /**
     * Assigns the given value to every chunk of the playlist.
     *
     * @param playlist the playlist to be updated
     * @param bandwidth the value assigned to the chunks
     */
    private void setChunkBandwidth(Playlist playlist, long bandwidth) {
        for (ChunkElement chunk : playlist.getChunks()) {
            chunk.setBandwidth(bandwidth);
        }
    }

    /**
     * Each playlist URI line is relative to the m3u8 container URI.
     */
    URL resolveUrl(URL streamUrl, String ulpage) throws Exception {
        String lowerCase = ulpage.toLowerCase();
        String resolved;
        if (lowerCase.startsWith(stringTable[30]) || lowerCase.startsWith(stringTable[17])) {
            resolved = ulpage;
        } else {
            int port = getPortOrDefault(streamUrl);
            StringBuilder base = buildBaseUrl(port, streamUrl);
            if (ulpage.startsWith("")) {
                resolved = base.append(ulpage).toString();
            } else {
                String dir = getDirectory(streamUrl);
                resolved = base.append(dir).append(ulpage).toString();
            }
        }
        if (resolved.contains(stringTable[48])) {
            resolved = VideoStreamingUtils.normalize(new URI(resolved)).toString();
        }
        return new URL(resolved);
    }

    private static int getPortOrDefault(URL url) {
        if (url.getPort() == -1) {
            return url.getDefaultPort();
        }
        return url.getPort();
    }

    /**
     * Builds protocol, host and, when not the protocol default, port of the url.
     */
    static StringBuilder buildBaseUrl(int port, URL url) {
        StringBuilder builder = new StringBuilder(50);
        builder.append(url.getProtocol()).append(stringTable[67]).append(url.getHost());
        if (stringTable[80].equalsIgnoreCase(url.getProtocol())) {
            if (port != HTTPConstants.DEFAULT_HTTP_PORT) {
                builder.append(':').append(Integer.toString(port));
            }
            return builder;
        }
        if (port != HTTPConstants.DEFAULT_HTTPS_PORT) {
            builder.append(':').append(Integer.toString(port));
        }
        return builder;
    }

    static String getDirectory(URL url) {
        String path = url.getPath();
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash != -1) {
            return path.substring(0, lastSlash + 1);
        }
        return "";
    }

    @Override
    protected IPlaylist doParseStream(HLSSampler.Context context, URL uri, InputStream dataStream, Map<String, Object> meta)
            throws Exception {
        return buildPlaylist(context, uri, dataStream, ((Long) meta.get(stringTable[29])).longValue());
    }

    @Override
    public final boolean isSpecialParser() {
        return false;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 7) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 74;
                    break;
                case 4:
                    key = 76;
                    break;
                case 5:
                    key = 52;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
