// Small stand-in for the relocated third-party player library (ExoPlayer's DASH support), which Maven Central
// does not serve: only the members the callers use, written from them and ISO/IEC 23009-1 (MPEG-DASH).
package com.meldedor.jmeter.plugin.hls.dep.exo.dash.mpd;

import com.meldedor.jmeter.plugin.hls.dep.exo.dash.DashSegmentIndexType;
import com.meldedor.jmeter.plugin.hls.dep.exo2.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Parses an MPD document (ISO/IEC 23009-1) with the JDK's XML parser. */
public class MediaPresentationDescriptionParser {
    private static final String[] SEGMENT_INFOS = {"SegmentBase", "SegmentList", "SegmentTemplate"};
    private static final String TRICKMODE = "http://dashif.org/guidelines/trickmode";

    /** The options (the calling parser's) change nothing in this stand-in. */
    public MediaPresentationDescriptionParser(final Map<String, Object> options) {
    }

    public MediaPresentationDescription parse(final String url, final InputStream in) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        final Element mpd = factory.newDocumentBuilder().parse(in).getDocumentElement();
        final boolean dynamic = "dynamic".equals(mpd.getAttribute("type"));
        final long duration = duration(mpd, "mediaPresentationDuration");
        final String baseUrl = baseUrl(url, mpd);
        final List<Element> periodElements = children(mpd, "Period");
        final List<Period> periods = new ArrayList<>();
        long start = 0L;
        for (int i = 0; i < periodElements.size(); i++) {
            final Element period = periodElements.get(i);
            start = period.hasAttribute("start") ? duration(period, "start") : start;
            long end = duration(period, "duration") == -1L ? -1L : start + duration(period, "duration");
            if (end == -1L) {
                end = i + 1 < periodElements.size() ? duration(periodElements.get(i + 1), "start") : duration;
            }
            periods.add(parsePeriod(period, baseUrl, start, end == -1L ? -1L : end - start));
            start = end == -1L ? start : end;
        }
        final Element utc = child(mpd, "UTCTiming");
        final Element latency = child(child(mpd, "ServiceDescription"), "Latency");
        final Set<Profile> profiles = EnumSet.noneOf(Profile.class);
        for (final String urn : mpd.getAttribute("profiles").split(",")) {
            for (final Profile profile : Profile.values()) {
                if (profile.urn.equals(urn.trim())) {
                    profiles.add(profile);
                }
            }
        }
        final long maxSubsegmentDuration = duration(mpd, "maxSubsegmentDuration");
        return new MediaPresentationDescription(
                mpd.hasAttribute("availabilityStartTime") ? Util.parseXsDateTime(mpd.getAttribute("availabilityStartTime")) : -1L,
                duration, duration(mpd, "minBufferTime"), dynamic, duration(mpd, "minimumUpdatePeriod"), duration(mpd, "timeShiftBufferDepth"),
                utc == null ? null : new UtcTimingElement(utc.getAttribute("schemeIdUri"), utc.getAttribute("value")), baseUrl, periods,
                duration(mpd, "suggestedPresentationDelay"),
                latency == null ? null : new ServiceDescription(number(latency, "target", -1L), number(latency, "min", -1L), number(latency, "max", -1L)),
                Optional.ofNullable(child(mpd, "Location")).map(Node::getTextContent).map(String::trim), profiles,
                maxSubsegmentDuration == -1L ? Optional.empty() : Optional.of(maxSubsegmentDuration));
    }

    private Period parsePeriod(final Element period, final String mpdBaseUrl, final long startMs, final long durationMs) {
        final String baseUrl = baseUrl(mpdBaseUrl, period);
        final List<AdaptationSet> sets = new ArrayList<>();
        for (final Element set : children(period, "AdaptationSet")) {
            final String setBaseUrl = baseUrl(baseUrl, set);
            final List<Representation> representations = new ArrayList<>();
            int type = typeOf(set);
            for (final Element rep : children(set, "Representation")) {
                representations.add(parseRepresentation(List.of(period, set, rep), set, baseUrl(setBaseUrl, rep), durationMs));
                type = type == AdaptationSet.TYPE_UNKNOWN ? typeOf(rep) : type;
            }
            boolean trickmode = false;
            for (final Element property : children(set, "EssentialProperty", "SupplementalProperty")) {
                trickmode |= TRICKMODE.equals(property.getAttribute("schemeIdUri"));
            }
            final Element role = child(set, "Role");
            sets.add(new AdaptationSet((int) number(set, "id", -1L), type, trickmode,
                    role == null ? Optional.empty() : Optional.of(new AdaptationSet.Role("main".equals(role.getAttribute("value")))),
                    Collections.unmodifiableList(representations)));
        }
        return new Period(period.hasAttribute("id") ? period.getAttribute("id") : null, startMs, Collections.unmodifiableList(sets));
    }

    /** Segment information is inherited from Period and AdaptationSet, the inner levels overriding the outer (5.3.9.1). */
    private Representation parseRepresentation(final List<Element> levels, final Element set, final String baseUrl, final long periodDurationMs) {
        final Element rep = levels.get(2);
        final Representation.Format format = new Representation.Format(rep.getAttribute("id"), (int) number(rep, "bandwidth", 0L),
                inherited(rep, set, "lang"), inherited(rep, set, "codecs"));
        String kind = null;
        final Map<String, String> attributes = new HashMap<>();
        Element timeline = null;
        Element initialization = null;
        Element representationIndex = null;
        List<Element> segmentUrls = null;
        for (final Element level : levels) {
            for (final String name : SEGMENT_INFOS) {
                final Element info = child(level, name);
                if (info == null) {
                    continue;
                }
                kind = name;
                final NamedNodeMap map = info.getAttributes();
                for (int i = 0; i < map.getLength(); i++) {
                    attributes.put(map.item(i).getLocalName() == null ? map.item(i).getNodeName() : map.item(i).getLocalName(), map.item(i).getNodeValue());
                }
                timeline = Optional.ofNullable(child(info, "SegmentTimeline")).orElse(timeline);
                initialization = Optional.ofNullable(child(info, "Initialization")).orElse(initialization);
                representationIndex = Optional.ofNullable(child(info, "RepresentationIndex")).orElse(representationIndex);
                final List<Element> urlElements = children(info, "SegmentURL");
                segmentUrls = urlElements.isEmpty() ? segmentUrls : urlElements;
            }
        }
        final long timescale = Long.parseLong(attributes.getOrDefault("timescale", "1"));
        final long offset = Long.parseLong(attributes.getOrDefault("presentationTimeOffset", "0"));
        final int startNumber = kind == null || kind.equals("SegmentBase") ? 0 : Integer.parseInt(attributes.getOrDefault("startNumber", "1"));
        final long duration = Long.parseLong(attributes.getOrDefault("duration", "-1"));
        final String ato = attributes.get("availabilityTimeOffset");
        RangedUri initUri = initialization == null ? null
                : ranged(baseUrl, initialization.getAttribute("sourceURL"), initialization.getAttribute("range"));
        if (initUri == null && attributes.containsKey("initialization")) {
            initUri = ranged(baseUrl, Representation.SegmentIndex.substitute(attributes.get("initialization"), format, 0L, 0L), "");
        }
        RangedUri indexUri = null;
        if ("SegmentBase".equals(kind)) {
            indexUri = representationIndex != null ? ranged(baseUrl, representationIndex.getAttribute("sourceURL"), representationIndex.getAttribute("range"))
                    : attributes.containsKey("indexRange") ? ranged(baseUrl, "", attributes.get("indexRange")) : null;
        }
        final DashSegmentIndexType type;
        final List<long[]> segments = new ArrayList<>();
        List<RangedUri> urls = null;
        if (timeline != null) {
            type = kind.equals("SegmentList") ? DashSegmentIndexType.SEGMENT_LIST : DashSegmentIndexType.SEGMENT_TIMELINE;
            final long periodEnd = periodDurationMs == -1L ? -1L : offset + periodDurationMs * timescale / 1000L;
            final List<Element> ss = children(timeline, "S");
            long time = 0L;
            for (int i = 0; i < ss.size(); i++) {
                time = number(ss.get(i), "t", time);
                final long d = number(ss.get(i), "d", 0L);
                long repeat = number(ss.get(i), "r", 0L);
                if (repeat < 0L) {
                    final long end = i + 1 < ss.size() ? number(ss.get(i + 1), "t", periodEnd) : periodEnd;
                    repeat = end == -1L ? 0L : (end - time + d - 1) / d - 1;
                }
                for (long r = 0L; r <= repeat; r++, time += d) {
                    segments.add(new long[]{time, d});
                }
            }
        } else if ("SegmentList".equals(kind)) {
            type = DashSegmentIndexType.SEGMENT_LIST;
            for (int i = 0; segmentUrls != null && i < segmentUrls.size(); i++) {
                segments.add(new long[]{offset + i * duration, duration});
            }
        } else if ("SegmentTemplate".equals(kind)) {
            type = DashSegmentIndexType.SEGMENT_TEMPLATE;
        } else {
            type = kind == null ? DashSegmentIndexType.OTHERS : DashSegmentIndexType.SEGMENT_BASE;
            segments.add(new long[]{offset, -1L});
            urls = List.of(new RangedUri(baseUrl, 0L, -1L));
        }
        if (segmentUrls != null && "SegmentList".equals(kind)) {
            urls = new ArrayList<>();
            for (final Element segmentUrl : segmentUrls) {
                urls.add(ranged(baseUrl, segmentUrl.getAttribute("media"), segmentUrl.getAttribute("mediaRange")));
            }
        }
        final boolean listed = !type.equals(DashSegmentIndexType.SEGMENT_TEMPLATE);
        final long[] startTimes = listed ? segments.stream().mapToLong(s -> s[0]).toArray() : null;
        final long[] durations = listed && !segments.isEmpty() && segments.get(0)[1] != -1L ? segments.stream().mapToLong(s -> s[1]).toArray() : null;
        final Representation.SegmentIndex index = new Representation.SegmentIndex(type, startNumber, timescale, offset, duration, startTimes, durations,
                urls, baseUrl, attributes.get("media"), format);
        return new Representation(format, ato == null ? 0.0f : "INF".equals(ato) ? Float.POSITIVE_INFINITY : Float.parseFloat(ato),
                Representation.SegmentIndex.toUs(offset, timescale), index, initUri, indexUri, kind == null);
    }

    private static int typeOf(final Element e) {
        final String contentType = e.getAttribute("contentType");
        final String mimeType = e.getAttribute("mimeType");
        final String codecs = e.getAttribute("codecs");
        if (contentType.equals("video") || mimeType.startsWith("video/")) {
            return AdaptationSet.TYPE_VIDEO;
        }
        if (contentType.equals("audio") || mimeType.startsWith("audio/")) {
            return AdaptationSet.TYPE_AUDIO;
        }
        if (contentType.equals("text") || mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")
                || codecs.startsWith("stpp") || codecs.startsWith("wvtt")) {
            return AdaptationSet.TYPE_TEXT;
        }
        return AdaptationSet.TYPE_UNKNOWN;
    }

    /** A source URL (empty: the base URL) with a byte range "first-last" (empty: the whole resource). */
    private static RangedUri ranged(final String baseUrl, final String source, final String range) {
        final String uri = source.isEmpty() ? baseUrl : Representation.SegmentIndex.resolve(baseUrl, source);
        if (range.isEmpty()) {
            return new RangedUri(uri, 0L, -1L);
        }
        final String[] bounds = range.split("-");
        final long start = Long.parseLong(bounds[0].trim());
        return new RangedUri(uri, start, bounds.length > 1 ? Long.parseLong(bounds[1].trim()) - start + 1L : -1L);
    }

    private static String baseUrl(final String parent, final Element e) {
        final Element base = child(e, "BaseURL");
        return base == null ? parent : Representation.SegmentIndex.resolve(parent, base.getTextContent().trim());
    }

    private static String inherited(final Element rep, final Element set, final String name) {
        final String value = rep.hasAttribute(name) ? rep.getAttribute(name) : set.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    private static long number(final Element e, final String name, final long defaultValue) {
        return e.hasAttribute(name) ? Long.parseLong(e.getAttribute(name).trim()) : defaultValue;
    }

    /** An xs:duration attribute in milliseconds, -1 when absent. */
    private static long duration(final Element e, final String name) throws Exception {
        if (!e.hasAttribute(name)) {
            return -1L;
        }
        return DatatypeFactory.newInstance().newDuration(e.getAttribute(name).trim()).getTimeInMillis(new java.util.Date(0L));
    }

    private static Element child(final Element e, final String name) {
        final List<Element> list = e == null ? List.of() : children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(final Element e, final String... names) {
        final List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && List.of(names).contains(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
