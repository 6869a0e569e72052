/*
 * Stand-in for the QuickLZ library (not served by any registry): a decompressor of the QuickLZ
 * block format, written here from its callers. It reads stored blocks and blocks compressed at
 * level 3; anything else, or a damaged block, gives null.
 */
package quicklz;

public final class QuickLZ {
    private QuickLZ() {
    }

    /**
     * source starts with a QuickLZ header and may run past the block. Returns the decompressed
     * bytes, or null when the block can't be read.
     */
    public static byte[] decompress(byte[] source) {
        try {
            int flags = source[0] & 0xff;
            boolean longHeader = (flags & 2) != 0;
            int headerLength = longHeader ? 9 : 3;
            int size = longHeader ? readInt(source, 5) : source[2] & 0xff;
            byte[] out = new byte[size];
            if ((flags & 1) == 0) {
                System.arraycopy(source, headerLength, out, 0, size);
                return out;
            }
            // Level 1 blocks give null here, whereas the QuickLZ library decompresses both level 1
            // and level 3 blocks and throws for other levels.
            if (((flags >> 2) & 3) != 3)
                return null;
            int src = headerLength, dst = 0;
            long controlWord = 1;
            while (dst < size) {
                if (controlWord == 1) {
                    controlWord = readInt(source, src) & 0xffffffffL;
                    src += 4;
                }
                boolean match = (controlWord & 1) == 1;
                controlWord >>>= 1;
                if (!match) {
                    out[dst++] = source[src++];
                    continue;
                }
                int fetch = readInt(source, src);
                int offset, length;
                if ((fetch & 3) == 0) {
                    offset = (fetch & 0xff) >>> 2; length = 3; src += 1;
                } else if ((fetch & 2) == 0) {
                    offset = (fetch & 0xffff) >>> 2; length = 3; src += 2;
                } else if ((fetch & 1) == 0) {
                    offset = (fetch & 0xffff) >>> 6; length = ((fetch >>> 2) & 15) + 3; src += 2;
                } else if ((fetch & 127) != 3) {
                    offset = (fetch >>> 7) & 0x1ffff; length = ((fetch >>> 2) & 0x1f) + 2; src += 3;
                } else {
                    offset = fetch >>> 15; length = ((fetch >>> 7) & 255) + 3; src += 4;
                }
                if (offset == 0 || offset > dst || dst + length > size)
                    return null;
                for (int i = 0; i < length; i++, dst++)
                    out[dst] = out[dst - offset];
            }
            return out;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (NegativeArraySizeException e) {
            return null;
        }
    }

    // little-endian; bytes past the end of source read as 0, as a match code may sit in the last bytes
    private static int readInt(byte[] b, int at) {
        int v = 0;
        for (int i = 3; i >= 0; i--)
            v = (v << 8) | (at + i < b.length ? b[at + i] & 0xff : 0);
        return v;
    }
}
