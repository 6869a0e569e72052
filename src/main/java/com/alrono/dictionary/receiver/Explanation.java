/*
 * Decodes the byte array the dictionary returns into a word and an array of ExplanationEntry
 * objects. buildExplanation reads a length-prefixed word, a one-byte entry count and one 16-bit
 * mask per entry from the raw stream. It then optionally switches to a zlib or QuickLZ stream for
 * the body, and for each entry reads one length-prefixed string per set mask bit, in a fixed
 * order. QueryResultReceiver creates the object, calls buildExplanation once, and sets exactMatch
 * before handing it to the listener.
 */
package com.alrono.dictionary.receiver;

import com.jcraft.jzlib.ZInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import quicklz.QuickLZ;

/**
 * A explanation object is built from the query result returned by the dictionary service.
 * Callers will be notified via callback when dictionary service returns a explanation object.
 * 
 */
public class Explanation {

    /**
     * This is the high bit of the first entry mask. Under QuickLZ compression, a set bit means the
     * body is zlib data instead.
     */
    public static final short ExpJZLIB_ZIPPED = (short) 0x8000;

    String word;
    ExplanationEntry expItems[];
    boolean exactMatch;

    protected Explanation() {
    }

    public void reset() {
        this.expItems = null;
        this.exactMatch = false;
        this.word = null;
    }

    public String getWord() {
        return this.word;
    }

    public int size() {
        return expItems == null ? 0 : expItems.length;
    }

    /**
     * There is no bounds or null check, so valid indexes run from 0 to size()-1, and an empty
     * Explanation throws for any index.
     */
    public ExplanationEntry getExplanationEntry(int idx) {
        return expItems[idx];
    }

    static byte[] buffer = new byte[256];

    /**
     * Reads a length-prefixed string. A first byte below 0x80 is the length itself (0 to 127).
     * Otherwise its low 7 bits form the high byte of a 15-bit length, and the low byte follows;
     * for example, 0x81 0x2C gives (1 << 8) | 0x2C = 300 bytes. readByte sign-extends, but masking
     * with 0x80 and 0x7f recovers the raw bits. The static buffer is reused and grows to the
     * largest length seen. An unknown charset name throws UnsupportedEncodingException, which is
     * an IOException.
     */
    private static String getString(DataInputStream in, String encoding) throws IOException {
        int t = in.readByte();
        if ((t & 0x80) != 0) {
            t = ((t & 0x7f) << 8) | (in.readByte() & 0xff);
        }

        if (buffer.length < t) {
            buffer = new byte[t];
        }

        in.readFully(buffer, 0, t);

        return new String(buffer, 0, t, encoding);
    }

    static String getWord(DataInputStream in, String encoding) throws IOException {
        return getString(in, encoding);
    }

    /**
     * Skips the word and returns the unsigned entry count that follows it, leaving the stream at
     * the first mask.
     */
    static int getEntryCount(DataInputStream in, String encoding) throws IOException {
        getString(in, encoding);

        return in.readByte() & 0xff;
    }

    // Masks for each explanation component.
    private static final int ENTRY = 0x1;

    private static final int HOMOGRAPH_NO = 0x2;

    private static final int PRONUNCIATION = 0x4;

    private static final int PART_OF_SPEECH = 0x8;

    private static final int KNOWLEDGE = 0x10;

    private static final int DEFINITION = 0x20;

    private static final int ENCYCLOPEDIC = 0x40;

    private static final int EXAMPLE = 0x80;

    private static final int DERIVATION = 0x100;

    private static final int SYNONYM = 0x200;

    private static final int ANTONYM = 0x400;

    private static final int IDIOM = 0x800;

    private static final int GEN = 0x1000;

    private static final int USAGE = 0x2000;

    private static final int INFLECTION = 0x4000;

    static byte[] bData = new byte[1024];

    /**
     * The header fields are always read uncompressed; only the entry bodies may be compressed. A
     * null data or encoding returns at once and leaves the object unchanged. Any IOException, such
     * as truncated data or a bad charset, clears expItems but keeps a word that was already read.
     */
    protected void buildExplanation(String encoding, byte[] data, boolean removeHtml, int compressMethod) {
        DataInputStream din;
        if (data == null || encoding == null) {
            return;
        }
        try {
            short[] masks;

            din = new DataInputStream(new ByteArrayInputStream(data));

            this.word = getString(din, encoding);

            int numEntires = din.readByte() & 0xff;

            this.expItems = new ExplanationEntry[numEntires];
            masks = new short[numEntires];

            for (int i = 0; i < numEntires; ++i) {
                masks[i] = din.readShort();
            }

            // Any other compressMethod, such as the receiver's default of 0, reads the body
            // uncompressed from the same stream.
            if (compressMethod == DictionaryServiceConst.CONTROL_FLAG_COMPRESS_METHOD_JZLIB) {
                din = new DataInputStream(new ZInputStream(din));
            } else if (compressMethod == DictionaryServiceConst.CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ) {
                // The high bit of the first mask marks data zipped with JZlib instead of QuickLZ.
                if (numEntires > 0 && (masks[0] & ExpJZLIB_ZIPPED) == 0) {
                    // The QuickLZ body is an unsigned 16-bit byte count followed by that many
                    // compressed bytes, staged in the shared, growing bData buffer.
                    int size = din.readUnsignedShort();
                    if (bData.length < size) {
                        bData = new byte[size];
                    }
                    din.readFully(bData, 0, size);
                    din = new DataInputStream(new ByteArrayInputStream(decompressQuickLZ(bData)));
                } else if (numEntires > 0) {
                    din = new DataInputStream(new ZInputStream(din));
                }
            }

            int mask;

            // Each field simply consumes the next string, so they must be read in exactly this
            // order. For example, mask 0x2C (PRONUNCIATION | PART_OF_SPEECH | DEFINITION) reads
            // the phonetic string, then the part of speech, then the definition. Mask bits with no
            // block below read nothing.
            for (int i = 0; i < numEntires; i++) {
                ExplanationEntry ee = (this.expItems[i] = new ExplanationEntry());

                mask = masks[i];

                if ((mask & PRONUNCIATION) != 0) {
                    // The phonetic string is never passed through filterHtml.
                    ee.strPhonetic = getString(din, encoding);
                    System.out.println(word + ":" + ee.strPhonetic);
                }

                if ((mask & PART_OF_SPEECH) != 0) {
                    ee.partOfSpeech = filterHtml(getString(din, encoding),
                            removeHtml);
                }

                if ((mask & KNOWLEDGE) != 0) {
                    ee.knowledge = filterHtml(getString(din, encoding),
                            removeHtml);
                }

                if ((mask & DEFINITION) != 0) {
                    ee.definition = filterHtml(getString(din, encoding),
                            removeHtml);
                }

                if ((mask & ENCYCLOPEDIC) != 0) {
                    ee.encyclopedic = filterHtml(getString(din, encoding),
                            removeHtml);
                }

                if ((mask & EXAMPLE) != 0) {
                    ee.example = filterHtml(getString(din, encoding), removeHtml);
                }

                if ((mask & DERIVATION) != 0) {
                    ee.derivation = filterHtml(getString(din, encoding),
                            removeHtml);
                }

                if ((mask & SYNONYM) != 0) {
                    ee.synonym = filterHtml(getString(din, encoding),
                            removeHtml);
                }

                if ((mask & ANTONYM) != 0) {
                    ee.antonym = filterHtml(getString(din, encoding),
                            removeHtml);
                }

                if ((mask & IDIOM) != 0) {
                    ee.idiom = filterHtml(getString(din, encoding), removeHtml);
                }

                if ((mask & GEN) != 0) {
                    ee.gen = filterHtml(getString(din, encoding), removeHtml);
                }

                if ((mask & USAGE) != 0) {
                    ee.usage = filterHtml(getString(din, encoding), removeHtml);
                }

                if ((mask & INFLECTION) != 0) {
                    ee.inflection = filterHtml(getString(din, encoding),
                            removeHtml);
                }
            }
        } catch (IOException ioe) {
            // Malformed data leaves the explanation with no entries.
            this.expItems = null;
        }
    }

    /**
     * Turns both a null result and any RuntimeException from QuickLZ into an IOException, so
     * buildExplanation's single catch handles all bad data the same way.
     */
    private static byte[] decompressQuickLZ(byte[] source) throws IOException {
        try {
            byte[] result = QuickLZ.decompress(source);
            if (result == null) {
                throw new IOException("Invalid compressed data");
            }
            return result;
        } catch (RuntimeException e) {
            throw new IOException("Invalid compressed data");
        }
    }

    /**
     * Only the exact lower-case tags <b>, </b>, <i> and </i> are removed; other markup stays, and
     * null passes through unchanged.
     */
    private String filterHtml(String string, boolean removeHtml) {
        if (string == null) {
            string = null;
        } else if (removeHtml) {
            string = string
                    .replace("<b>", "")
                    .replace("</b>", "")
                    .replace("<i>", "")
                    .replace("</i>", "");
        }

        return string;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }
}
