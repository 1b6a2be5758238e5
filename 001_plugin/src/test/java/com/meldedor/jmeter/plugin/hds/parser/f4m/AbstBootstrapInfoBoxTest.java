package com.meldedor.jmeter.plugin.hds.parser.f4m;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** An abst box with one asrt and one afrt entry reads back its segment and fragment runs, and the afrt box its size. */
class AbstBootstrapInfoBoxTest {

	@Test
	void readsSegmentAndFragmentRuns() {
		ByteBuffer b = ByteBuffer.allocate(256);
		b.putInt(0).putInt(1).put((byte) 0).putInt(1000).putLong(0).putLong(0); // version/flags .. SMPTE offset
		b.put(new byte[] {0, 0, 0, 0, 0}); // movie id, no servers, no qualities, DRM data, metadata
		b.put((byte) 1).putInt(25).put("asrt".getBytes(StandardCharsets.US_ASCII)).putInt(0).put((byte) 0)
				.putInt(1).putInt(7).putInt(3);
		b.put((byte) 1).putInt(54).put("afrt".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(1000).put((byte) 0)
				.putInt(2).putInt(7).putLong(0).putInt(4000).putInt(10).putLong(36000).putInt(0).put((byte) 1);
		b.flip();

		AbstBootstrapInfoBox abst = new AbstBootstrapInfoBox("abst");
		abst._parseDetails(b);

		assertEquals(1000, abst.getTimeScale());
		AsrtSegmentRunTableBox.SegmentRunEntry segments = abst.getSegmentRunTableEntries().get(0)
				.getSegmentRunEntryTable().get(0);
		assertEquals(7, segments.firstSegment());
		assertEquals(3, segments.fragmentsPerSegment());
		assertEquals(54 - 8, abst.getFragmentRunTableEntries().get(0).getContentSize());
		var fragments = abst.getFragmentRunTableEntries().get(0).getFragmentRunEntryTable();
		assertEquals(2, fragments.size());
		assertEquals(7, fragments.get(0).getFirstFragment());
		assertEquals(4000, fragments.get(0).getFragmentDuration());
		assertEquals(10, fragments.get(1).getFirstFragment());
		assertEquals(0, fragments.get(1).getFragmentDuration());
	}
}
