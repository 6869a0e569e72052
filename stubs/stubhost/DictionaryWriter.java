/*
 * Part of the stand-in for the dictionary download host: writes a word list into the index
 * (.idx) and data (.dat) files that DictionaryCore reads, plain or with JZLIB-compressed entries.
 */
package stubhost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

public class DictionaryWriter {
    /** The fields of a sense, in the order of their mask bits (part of speech, definition, example, synonyms, antonyms). */
    public static final short[] FIELD_MASKS = { 1 << 3, 1 << 5, 1 << 7, 1 << 9, 1 << 10 };
    static final String ENCODING = "UTF-8";

    /** Reads lines of word, part of speech, definition, example, synonyms and antonyms, tab-separated; one line a sense. */
    public static TreeMap<String, List<String[]>> readWordList(InputStream in) throws IOException {
        TreeMap<String, List<String[]>> words = new TreeMap<String, List<String[]>>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] cols = line.split("\t", -1);
            List<String[]> senses = words.get(cols[0].toLowerCase());
            if (senses == null)
                words.put(cols[0].toLowerCase(), senses = new ArrayList<String[]>());
            String[] sense = new String[FIELD_MASKS.length];
            for (int i = 0; i < sense.length; i++)
                sense[i] = i + 1 < cols.length ? cols[i + 1] : "";
            senses.add(sense);
        }
        return words;
    }

    /** Writes the index and data files of words (sorted, lower-case keys). */
    public static void write(Map<String, List<String[]>> words, OutputStream idx, OutputStream dat, boolean zlib)
            throws IOException {
        Node root = new Node();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int[] addresses = new int[words.size()];
        int n = 0;
        for (Map.Entry<String, List<String[]>> word : words.entrySet()) {
            Node node = root;
            for (byte b : word.getKey().getBytes(ENCODING)) {
                Node child = node.children.get(b & 0xff);
                if (child == null)
                    node.children.put(b & 0xff, child = new Node());
                node = child;
            }
            node.word = n;
            addresses[n++] = entries.size();
            entries.write(entry(word.getKey(), word.getValue(), zlib));
        }
        DataOutputStream out = new DataOutputStream(idx);
        out.writeInt(zlib ? 1 | 8 : 0);
        out.writeInt(n);
        out.writeBoolean(false);
        out.writeUTF(ENCODING);
        out.write(root.serialize());
        out.flush();
        out = new DataOutputStream(dat);
        out.writeInt(entries.size());
        for (int address : addresses)
            out.writeInt(address);
        entries.writeTo(out);
        out.flush();
    }

    /** One record: the word, the sense count, a mask a sense, then the senses' fields (zlib-compressed when asked). */
    public static byte[] entry(String word, List<String[]> senses, boolean zlib) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        writeString(out, word);
        out.writeByte(senses.size());
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        DataOutputStream fieldsOut = new DataOutputStream(fields);
        for (String[] sense : senses) {
            short mask = 0;
            for (int i = 0; i < FIELD_MASKS.length; i++)
                if (sense[i].length() > 0) {
                    mask |= FIELD_MASKS[i];
                    writeString(fieldsOut, sense[i]);
                }
            out.writeShort(mask);
        }
        if (zlib) {
            DeflaterOutputStream deflater = new DeflaterOutputStream(out);
            fields.writeTo(deflater);
            deflater.finish();
        } else
            fields.writeTo(out);
        out.flush();
        return record.toByteArray();
    }

    // the length takes one byte below 128, else two with the high bit set
    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(ENCODING);
        if (b.length < 128)
            out.writeByte(b.length);
        else
            out.writeShort(0x8000 | b.length);
        out.write(b);
    }

    /** A trie node: -1 or a 3-byte word index, the child count, then per child its byte and a 3-byte offset past this node. */
    private static class Node {
        int word = -1;
        final TreeMap<Integer, Node> children = new TreeMap<Integer, Node>();

        byte[] serialize() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (word < 0)
                out.write(0xff);
            else
                write3(out, word);
            out.write(children.size());
            List<byte[]> subtrees = new ArrayList<byte[]>();
            int offset = 0;
            for (Map.Entry<Integer, Node> child : children.entrySet()) {
                byte[] subtree = child.getValue().serialize();
                subtrees.add(subtree);
                out.write(child.getKey());
                write3(out, offset);
                offset += subtree.length;
            }
            for (byte[] subtree : subtrees)
                out.write(subtree);
            return out.toByteArray();
        }

        private static void write3(ByteArrayOutputStream out, int v) {
            out.write(v >> 16);
            out.write(v >> 8);
            out.write(v);
        }
    }
}
