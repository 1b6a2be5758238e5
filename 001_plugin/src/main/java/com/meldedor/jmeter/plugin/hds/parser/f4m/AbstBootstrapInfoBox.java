/*
 * Parses the body of an 'abst' full box into fields, reading in order the version and flags, a
 * packed flag byte, the timing values, the string tables, and then nested segment and fragment run
 * table boxes. Each nested box is parsed by its own _parseDetails from the same buffer, so one
 * position moves through the whole box. The whole backing array is kept and written back unchanged
 * as the box content. A static initializer fills a string table that gives the nested box types
 * and the toString labels. AsrtSegmentRunTableBox.getFlags() is read at the start of parsing and
 * decides whether each table loop keeps going.
 */
package com.meldedor.jmeter.plugin.hds.parser.f4m;

import com.meldedor.jmeter.plugin.hls.common.ResultMarker;
import org.mp4parser.support.AbstractFullBox;
import org.mp4parser.tools.IsoTypeReader;
import com.meldedor.jmeter.plugin.hls.sampler.HLSSampler;
import com.meldedor.jmeter.plugin.hls.sampler.LM;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbstBootstrapInfoBox extends AbstractFullBox implements ResultMarker {

    // aligned(8) class abst_BootstrapInfoBox extends FullBox('abst',version,flags) {
    // 	uint(32)  		bootstrapInfoVersion;
    // 	uint(2)   		Profile;
    // 	uint(1)   		Live;
    // 	uint(1)   		Update;
    // 	uint(4)   		Reserved;  
    // 	
    // 	uint(32)  		TimeScale;  
    // 	uint(64)  		CurrentMediaTime; 
    // 	uint(64)  		SmpteTimeCodeOffset; 
    // 	
    // 	string    		MovieIdentifer; 
    // 	uint(8)   		ServerEntryCount;
    // 	string    		ServerEntryTable[ServerEntryCount];
    // 	uint(8)   		QualityEntryCount;
    // 	string    		QualityEntryTable[QualityCount]; 	
    // 	string    		DrmData;
    // 	string    		MetaData;
    // 	
    // 	uint(8)   		SegmentRunTableCount;
    // 	AsrtBox   		SegmentRunTables[SegmentRunTableCount];
    // 	uint(8)   		FragmentRunTableCount;
    // 	AfrtBox   		FragmentRunTables[FragmentRunTableCount];
    // }

    private byte[] data;

    private long bootstrapInfoVersion = 0;	// uint(32)
    /**
     * Two-bit value in the range 0 to 3, taken from the top two bits of the packed flag byte.
     */
    private int profile = 0;				// uint(2)
    private int live = 0;					// uint(1)
    private int update = 0;					// uint(1)
    private int reserved = 0;				// uint(4)

    private long timeScale = 0;				// uint(32)
    private long currentMediaTime = 0;		// uint(64)
    private long smpteTimeCodeOffset = 0;	// uint(64)

    private String movieIdentifier = null;	// string
    private int serverEntryCount = 0;		// uint(8)
    private List<String> serverEntryTable = null;	// string
    private int qualityEntryCount = 0;				// uint(8)
    private List<String> qualityEntryTable = null;	// string		

    private String drmData = null;			// string
    private String metadata = null; 		// string

    private int segmentRunTableCount = 0;       // uint(8)
    /**
     * Stays null until _parseDetails runs; after parsing it holds the nested boxes in the order
     * they appear in the buffer.
     */
    private List<AsrtSegmentRunTableBox> segmentRunTableEntries = null;
    private int fragmentRunTableCount = 0;      // uint(8)
    private List<AfrtFragmentRunTableBox> fragmentRunTableEntries = null;

    /**
     * Assigned once by the static initializer. Entries 12 and 18 are the types given to nested
     * boxes, and the rest are label text for toString.
     */
    private static final String[] strings;

    // Decodes the string table used for box types and toString.
    static {
        // Each decoded part is appended at index count, so decoding more than 21 parts would throw
        // ArrayIndexOutOfBoundsException.
        String[] decoded = new String[21];
        int count = 0;
        String encoded = "";
        int length = ""
                .length();
        char partLength = '\u0013';
        int offset = -1;
        // The outer loop walks the first source text. Each part is decoded with key 97, and the
        // char after a part gives the next part's length. When that text runs out, the inner loop
        // switches to a second text with key 6 and stage 0, and the case 0 branch ends decoding
        // there.
        outer:
        while (true) {
            int key = 97;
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
                        // Runs after the table is assigned, so it runs once, while the class is
                        // being initialized.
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
                        partLength = '\f';
                        offset = -1;
                        break;
                }
                key = 6;
                offset++;
                part = encoded.substring(offset, Math.min(offset + partLength, encoded.length()));
                stage = 0;
            }
        }
    }

    public AbstBootstrapInfoBox(String fourcc) {
        super(fourcc);
    }

    /**
     * Depends on _parseDetails having set data first; before that, data is null.
     */
    @Override
    protected long getContentSize() {
        return data.length;
    }


    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        // Writes every stored byte, so the content written back is exactly what was parsed.
        byteBuffer.put(Arrays.copyOfRange(this.data, 0, data.length));
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        String[] flags = AsrtSegmentRunTableBox.getFlags();
        // ByteBuffer.array() returns the entire backing array, regardless of the buffer's position
        // or limit, so the stored content is that whole array.
        this.data = content.array();
        // Version and flags come first in a full box, so they must be read before
        // bootstrapInfoVersion.
        this.parseVersionAndFlags(content);
        this.bootstrapInfoVersion = IsoTypeReader.readUInt32(content);

        // Example: a flag byte of 0xB5 (1011 0101) gives profile 2, live 1, update 1 and reserved
        // 5.
        long flag = IsoTypeReader.readUInt8(content);	// uint(8) contain flags
        this.profile = ((int)((flag)&0xc0)>>6);
        this.live = ((int)((flag)&0x20)>>5);
        this.update = ((int)((flag)&0x10)>>4);
        this.reserved = ((int)((flag)&0x0f));

        this.timeScale = IsoTypeReader.readUInt32(content);
        this.currentMediaTime = IsoTypeReader.readUInt64(content);
        this.smpteTimeCodeOffset = IsoTypeReader.readUInt64(content);

        this.movieIdentifier = IsoTypeReader.readString(content);
        // The count is an unsigned byte, so the table can hold 0 to 255 strings.
        this.serverEntryCount = IsoTypeReader.readUInt8(content);
        this.serverEntryTable = new ArrayList<String>();

        serverEntries:
        {
            // Each pass reads one string from the buffer. The loop continues only while flags is
            // non-null.
            for (int i = 0; i < this.serverEntryCount; i++) {
                this.serverEntryTable.add(IsoTypeReader.readString(content));
                if (flags == null) break serverEntries;
                if (flags != null) continue;
                HLSSampler.Context.setFlags(new int[4]);
            }

            this.qualityEntryCount = IsoTypeReader.readUInt8(content);
            this.qualityEntryTable = new ArrayList<String>();
        }

        qualityEntries:
        {
            for (int i = 0; i < this.qualityEntryCount; i++) {
                this.qualityEntryTable.add(IsoTypeReader.readString(content));
                if (flags == null) break qualityEntries;
            }

            this.drmData = IsoTypeReader.readString(content);
            this.metadata = IsoTypeReader.readString(content);

            this.segmentRunTableCount = IsoTypeReader.readUInt8(content);
            this.segmentRunTableEntries = new ArrayList<AsrtSegmentRunTableBox>();
        }

        segmentRunTables:
        {
            for (int i = 0; i < this.segmentRunTableCount; i++) {
                // Parsing the nested box in place moves the shared buffer position past it. That
                // order matters, because the fragment run count is read right after these boxes.
                AsrtSegmentRunTableBox asrt = new AsrtSegmentRunTableBox(strings[12]);
                asrt._parseDetails(content);
                this.segmentRunTableEntries.add(asrt);
                if (flags == null) break segmentRunTables;
            }

            this.fragmentRunTableCount = IsoTypeReader.readUInt8(content);
            this.fragmentRunTableEntries = new ArrayList<AfrtFragmentRunTableBox>();
        }

        for (int i = 0; i < this.fragmentRunTableCount; i++) {
            // AfrtFragmentRunTableBox._parseDetails reads its own size and type header before its
            // version and flags. It reads a 64-bit size only when the 32-bit size is 1 and its
            // flags are non-null.
            AfrtFragmentRunTableBox afrt = new AfrtFragmentRunTableBox(strings[18]);
            afrt._parseDetails(content);
            this.fragmentRunTableEntries.add(afrt);
            if (flags == null) break;
        }
    }

    /**
     * Returns the list built during parsing, or null if the box has not been parsed.
     */
    public List<AsrtSegmentRunTableBox> getSegmentRunTableEntries() {
        return segmentRunTableEntries;
    }

    public List<AfrtFragmentRunTableBox> getFragmentRunTableEntries() {
        return fragmentRunTableEntries;
    }

    /**
     * Raw unsigned 32-bit value read from the box, kept in a long so it stays non-negative.
     */
    public long getTimeScale() {
        return timeScale;
    }

    @Override
    public String toString() {
        // The return value is not used.
        AsrtSegmentRunTableBox.getFlags();
        final StringBuilder sb = new StringBuilder();
        // Each field value follows a label from the decoded table. String fields are followed by a
        // closing quote.
        sb.append(strings[6]).append(bootstrapInfoVersion)
                .append(strings[7]).append(profile)
                .append(strings[17]).append(live)
                .append(strings[3]).append(update)
                .append(strings[20]).append(reserved)
                .append(strings[15]).append(timeScale)
                .append(strings[5]).append(currentMediaTime)
                .append(strings[16]).append(smpteTimeCodeOffset)
                .append(strings[0]).append(movieIdentifier).append('\'')
                .append(strings[8]).append(serverEntryCount)
                .append(strings[2]).append(serverEntryTable)
                .append(strings[9]).append(qualityEntryCount)
                .append(strings[1]).append(qualityEntryTable)
                .append(strings[13]).append(drmData).append('\'')
                .append(strings[19]).append(metadata).append('\'')
                .append(strings[10]).append(segmentRunTableCount)
                .append(strings[14]).append(segmentRunTableEntries)
                .append(strings[11]).append(fragmentRunTableCount)
                .append(strings[4]).append(fragmentRunTableEntries)
                .append('}');
        // When the sampler context has no flags, this sets a one-element flags array on
        // AsrtSegmentRunTableBox. Later parses then see non-null flags.
        if (HLSSampler.Context.getFlags() == null) {
            AsrtSegmentRunTableBox.setFlags(new String[1]);
        }
        return sb.toString();
    }

    /**
     * toCharArray returns a new array, so decodeString can change it in place. Only a one-char
     * part has its char XORed with 0x40.
     */
    private static char[] toCharArrayKey(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }

        return chars;
    }

    /**
     * Each char is XORed with a value chosen by its position modulo 7, combined with key. Position
     * 6 uses the default of 64.
     */
    private static String decodeString(int key, char[] chars) {
        final int length = chars.length;

        for (int i = 0; i < length; i++) {
            final char ch = chars[i];
            final int keyMod = i % 7;

            int v = 64;
            switch (keyMod) {
                case 0:
                    v = 59;
                    break;
                case 1:
                    v = 90;
                    break;
                case 2:
                    v = 26;
                    break;
                case 3:
                    v = 111;
                    break;
                case 4:
                    v = 89;
                    break;
                case 5:
                    v = 38;
                    break;
                default:
                    break;
            }

            chars[i] = (char) (ch ^ (v ^ key));
        }

        // Interning returns the shared canonical instance of the decoded text.
        return new String(chars).intern();
    }
}
