package com.meldedor.jmeter.plugin.hds.parser.f4m;

import org.mp4parser.tools.IsoTypeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The F4V bootstrap 'asrt' box. Not an AbstractFullBox like its siblings: its callers use a static
 * getFlags() that would clash with AbstractFullBox.getFlags(), so it reads its box and full box header itself.
 */
public class AsrtSegmentRunTableBox {

    // aligned(8) class asrt extends FullBox('asrt', version, flags) {
    // 	uint(8)   QualityEntryCount;
    // 	string    QualitySegmentUrlModifiers[QualityEntryCount];
    // 	uint(32)  SegmentRunEntryCount;
    // 	SegmentRunEntry ( ) {
    // 		uint(32) FirstSegment;
    // 		uint(32) FragmentsPerSegment;
    // 	}
    // }

    private static String[] flags = new String[1];

    private final List<SegmentRunEntry> segmentRunEntries = new ArrayList<>();

    public record SegmentRunEntry(long firstSegment, long fragmentsPerSegment) {
    }

    public AsrtSegmentRunTableBox(String type) {
    }

    public static String[] getFlags() {
        return flags;
    }

    public static void setFlags(String[] flags) {
        AsrtSegmentRunTableBox.flags = flags;
    }

    protected void _parseDetails(ByteBuffer content) {
        long size = IsoTypeReader.readUInt32(content);
        IsoTypeReader.read4cc(content);
        if (size == 1) {
            IsoTypeReader.readUInt64(content);
        }
        IsoTypeReader.readUInt32(content);	// version and flags
        for (int i = IsoTypeReader.readUInt8(content); i > 0; i--) {
            IsoTypeReader.readString(content);	// quality segment URL modifier
        }
        for (long i = IsoTypeReader.readUInt32(content); i > 0; i--) {
            segmentRunEntries.add(new SegmentRunEntry(IsoTypeReader.readUInt32(content), IsoTypeReader.readUInt32(content)));
        }
    }

    public List<SegmentRunEntry> getSegmentRunEntryTable() {
        return segmentRunEntries;
    }
}
