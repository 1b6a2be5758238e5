package com.meldedor.jmeter.plugin.hls.util;

import java.io.ByteArrayInputStream;

/** A ByteArrayInputStream whose unread bytes can be taken without a copy. */
public class UbkByteArrayInputStream extends ByteArrayInputStream {

    public UbkByteArrayInputStream(byte[] buf) {
        super(buf);
    }

    public byte[] getBuffer() {
        return buf;
    }

    public int getOffset() {
        return pos;
    }

    public int getLength() {
        return count - pos;
    }
}
