package com.meldedor.jmeter.plugin.hds.parser.f4m;

import com.meldedor.jmeter.plugin.hls.common.ResultMarker;
import org.mp4parser.support.AbstractFullBox;
import org.mp4parser.tools.IsoTypeReader;
import com.meldedor.jmeter.plugin.hls.sampler.LM;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AfrtFragmentRunTableBox extends AbstractFullBox implements ResultMarker {

    // aligned(8) class afrt extends FullBox('afrt', version, flags){
    // 	uint(32)  TimeScale;
    // 	uint(8)   QualityEntryCount;
    // 	string    QualitySegmentUrlModifiers[QualityEntryCount];
    // 	uint(32)  FragmentRunEntryCount;
    // 	FragmentRunEntry ( ) {
    // 		uint(32) FirstFragment;
    // 		uint(64) FirstFragmentTimestamp;
    // 		uint(32) FragmentDuration;
    // 		if(FragmentDuration = 0) {
    // 			uint(8) DiscontinuityIndicator;
    // 		}
    // 	}
    // }

    private long size = 0;
    private String fourcc = null; 	// afrt
    private long boxSize = 0; 		// extend

    //full box
    //version 1 byte
    //flags	3 byte

    private long timeScale = 0;					// uint(32) 
    private int qualityEntryCount = 0;			// uint(8)
    private List<String> qualityEntryTable = null;	// string
    private long fragmentRunEntryCount = 0;		// uint(32)
    private List<FragmentRunEntry> fragmentRunEntries = null;

    private static final String[] strings;

    // Decodes the string table used by toString.
    static {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int length = ""
                .length();
        char partLength = '\u000f';
        int offset = -1;
        outer:
        while (true) {
            int key = 65;
            offset++;
            String part = encoded.substring(offset, Math.min(offset + partLength, encoded.length()));
            int stage = -1;
            while (true) {
                String value = decodeString(key, toCharArrayKey(part));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        LM.getInstance().check();
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        partLength = '\u0018';
                        offset = -1;
                        break;
                }
                key = 79;
                offset++;
                part = encoded.substring(offset, Math.min(offset + partLength, encoded.length()));
                stage = 0;
            }
        }
    }


    public class FragmentRunEntry {
        private long firstFragment = 0; 			// uint(32)
        private long firstFragmentTimestamp = 0;	// uint(64)
        private long fragmentDuration = 0;			// uint(32)
        private int discontinuityIndicator = 0;  	// uint(8)

        public long getFragmentDuration() {
            return fragmentDuration;
        }

        public void setFragmentDuration(long fragmentDuration) {
            this.fragmentDuration = fragmentDuration;
        }

        public void setDiscontinuityIndicator(int discontinuityIndicator) {
            this.discontinuityIndicator = discontinuityIndicator;
        }

        public long getFirstFragment() {
            return firstFragment;
        }

        public void setFirstFragment(long firstFragment) {
            this.firstFragment = firstFragment;
        }

        public void setFirstFragmentTimestamp(long firstFragmentTimestamp) {
            this.firstFragmentTimestamp = firstFragmentTimestamp;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(strings[0]).append(firstFragment)
                    .append(strings[3]).append(firstFragmentTimestamp)
                    .append(strings[1]).append(fragmentDuration)
                    .append(strings[2]).append(discontinuityIndicator);
            return sb.toString();
        }

        private static final String[] strings;

        // Decodes the string table used by toString.
        static {
            String[] decoded = new String[4];
            int count = 0;
            String encoded = "";
            int length = ""
                    .length();
            char partLength = ' ';
            int offset = -1;
            outer:
            while (true) {
                int key = 56;
                offset++;
                String part = encoded.substring(offset, Math.min(offset + partLength, encoded.length()));
                int stage = -1;
                while (true) {
                    String value = decodeString(key, toCharArrayKey(part));
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((offset += partLength) < length) {
                                partLength = encoded.charAt(offset);
                                break;
                            }
                            strings = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((offset += partLength) < length) {
                                partLength = encoded.charAt(offset);
                                continue outer;
                            }
                            encoded = "";
                            length = ""
                                    .length();
                            partLength = '\u0019';
                            offset = -1;
                            break;
                    }
                    key = 74;
                    offset++;
                    part = encoded.substring(offset, Math.min(offset + partLength, encoded.length()));
                    stage = 0;
                }
            }
        }

        private static char[] toCharArrayKey(String keyString) {
            final char[] chars = keyString.toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 7;
            }
            return chars;
        }

        private static String decodeString(int key, char[] chars) {
            final int length = chars.length;
            for (int i = 0; i < length; i++) {
                final char ch = chars[i];
                final int keyMod = i % 7;

                int v = 7;
                switch (keyMod) {
                    case 0:
                        v = 107;
                        break;
                    case 1:
                        v = 100;
                        break;
                    case 2:
                        v = 15;
                        break;
                    case 3:
                        v = 75;
                        break;
                    case 4:
                        v = 80;
                        break;
                    case 5:
                        v = 123;
                        break;
                    default:
                        break;
                }

                chars[i] = (char) (ch ^ (v ^ key));
            }

            return new String(chars).intern();
        }
    }

    public AfrtFragmentRunTableBox(String type) {
        super(type);
    }

    @Override
    protected long getContentSize() {
        final String[] flags = AsrtSegmentRunTableBox.getFlags();

        long sizeHeader = this.size;
        if (flags != null) {
            sizeHeader = ((this.size == 1) ? 16 : 8);
        }
        return this.boxSize - sizeHeader;
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        final String[] flags = AsrtSegmentRunTableBox.getFlags();
        this.size = IsoTypeReader.readUInt32(content);
        this.fourcc = IsoTypeReader.read4cc(content);

        if (flags != null) {
            if (this.size == 1) {
                this.boxSize = IsoTypeReader.readUInt64(content);
                if (flags == null) {
                    this.boxSize = this.size;
                }
            } else {
                this.boxSize = this.size;
            }
        } else {
            this.boxSize = this.size;
        }

        this.parseVersionAndFlags(content);
        this.timeScale = IsoTypeReader.readUInt32(content);
        this.qualityEntryCount = IsoTypeReader.readUInt8(content);
        this.qualityEntryTable = new ArrayList<>();

        qualityEntries:
        {
            for (int i = 0; i < this.qualityEntryCount; i++) {
                this.qualityEntryTable.add(IsoTypeReader.readString(content));
                if (flags != null) {
                    continue;
                } else {
                    break qualityEntries;
                }
            }

            this.fragmentRunEntryCount = IsoTypeReader.readUInt32(content);
            this.fragmentRunEntries = new ArrayList<>();
        }

        for (int i = 0; i < this.fragmentRunEntryCount; i++) {
            FragmentRunEntry entry = new FragmentRunEntry();

            entry.setFirstFragment(IsoTypeReader.readUInt32(content));
            entry.setFirstFragmentTimestamp(IsoTypeReader.readUInt64(content));
            entry.setFragmentDuration(IsoTypeReader.readUInt32(content));

            final long fragmentDuration = entry.getFragmentDuration();
            boolean hasDuration = fragmentDuration != 0;

            if (flags != null) {
                if (!hasDuration) {
                    entry.setDiscontinuityIndicator(IsoTypeReader.readUInt8(content));
                }

                this.fragmentRunEntries.add(entry);
            }
            // continue next for
            if (flags != null) continue;
            break;
        }
    }

    public List<FragmentRunEntry> getFragmentRunEntryTable() {
        return this.fragmentRunEntries;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[6]).append(size)
                .append(strings[1]).append(fourcc).append('\'')
                .append(strings[0]).append(boxSize)
                .append(strings[5]).append(timeScale)
                .append(strings[4]).append(qualityEntryCount)
                .append(strings[3]).append(qualityEntryTable)
                .append(strings[7]).append(fragmentRunEntryCount)
                .append(strings[2]).append(fragmentRunEntries)
                .append(strings[8]);
        return sb.toString();
    }

    private static char[] toCharArrayKey(String keyString) {
        final char[] chars = keyString.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x35;
        }
        return chars;
    }

    private static String decodeString(int key, char[] chars) {
        final int length = chars.length;
        for (int i = 0; i < length; i++) {
            final char ch = chars[i];
            final int keyMod = i % 7;

            int v = 53;
            switch (keyMod) {
                case 0:
                    v = 122;
                    break;
                case 1:
                    v = 90;
                    break;
                case 2:
                    v = 84;
                    break;
                case 3:
                    v = 125;
                    break;
                case 4:
                    v = 59;
                    break;
                case 5:
                    v = 101;
                    break;
                default:
                    break;
            }

            chars[i] = (char) (ch ^ (v ^ key));
        }

        return new String(chars).intern();
    }
}
