/*
 * Holds a fixed-size window of bytes standing for addresses that start at overallOffset, and
 * repositions one shared stream over it so that absolute addresses can be read without copying.
 */
package com.alrono.dictionary.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

final class Buffer {

    DictionaryCore curDict;
    private int overallOffset;
    private byte[] buffer;
    int cacheSize;
    ByteArrayInputStream bin;
    DataInputStream in;

    public Buffer(int cacheSize) {
        buffer = new byte[cacheSize];
        this.cacheSize = cacheSize;
        bin = new ByteArrayInputStream(buffer);
        in = new DataInputStream(bin);
    }

    /**
     * e.g. offset 1000 and size 512: addr 1400 with length 100 ends at 1500, which is at most
     * 1512, so true.
     */
    public boolean containEntry(int addr, int length) {
        return addr >= this.overallOffset
                && addr + length <= this.overallOffset + cacheSize;
    }

    public DataInputStream openDataInputStream(int addr) {
        openInputStream(addr);
        return in;
    }

    public InputStream openInputStream(int addr) {
        // The current position is recovered from the bytes left; moving backward rewinds to the
        // start, since the stream's mark stays at 0, and then skips forward.
        int pos = cacheSize - bin.available();
        int targetPos = addr - overallOffset;

        if (pos < targetPos) {
            bin.skip(targetPos - pos);
        } else if (pos > targetPos) {
            bin.reset();
            bin.skip(targetPos);
        }

        return bin;
    }

    public void invalidate() {
        bin.reset();
    }

    public int setOverallOffset(int overallOffset) {
        this.overallOffset = overallOffset;
        return overallOffset;
    }

    public int getOverallOffset() {
        return overallOffset;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int size() {
        return cacheSize;
    }

    public byte[] copySubBuffer(int addr, int len) {
        byte[] ret = new byte[len];
        // addr is absolute and is shifted into the window before copying.
        System.arraycopy(buffer, addr - overallOffset, ret, 0, len);
        return ret;
    }
}
