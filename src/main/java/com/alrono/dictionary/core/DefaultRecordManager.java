/*
 * Keeps a capped list of word records, each with a numeric database index and an optional
 * definition, loaded from and saved to a private app file. Three structures hold the same records:
 * the ordered list gives positions, one map finds a record by lowercase word and another by
 * database index, and every change updates all of them. When an owner is set it is told of each
 * add, removal and clear with an OP_ code, and save rewrites the whole file only when something
 * changed.
 */
package com.alrono.dictionary.core;

import android.content.Context;

import com.alrono.config.DictConfig;
import com.alrono.util.StorageStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DefaultRecordManager implements RecordManager {

    /**
     * A record's lowercase form is fixed at creation and is its key in the word map.
     */
    static class Record {

        private int index;
        private String entry;
        private String entryLc;
        private String def;

        public Record(int idx, String word, String def) {
            this.index = idx;
            this.entry = word;
            this.entryLc = word.toLowerCase();
            this.def = def;
        }

        public Record(int idx, String word, String wordLc, String def) {
            this.index = idx;
            this.entry = word;
            this.entryLc = wordLc;
            this.def = def;
        }
    }

    private final ArrayList<Record> records = new ArrayList<Record>();
    private final HashMap<String, Record> wordsLc = new HashMap<String, Record>();
    private final HashMap<Integer, Record> indice = new HashMap<Integer, Record>();
    /**
     * Optional; when null, changes aren't reported and ctx stays as given.
     */
    private DictionaryCore owner;
    private Context ctx;
    private String file;
    private String encoding;
    /**
     * Number of records read at load; save uses the growth since then to estimate the space
     * needed.
     */
    private int orgNumRecords;
    private int limit;
    private boolean saveDef;
    private boolean modified;
    private boolean autoSort;

    public final static int OP_ADD = 0;
    public final static int OP_REMOVE = 1;
    public final static int OP_REMOVE_ALL = 2;
    public final static int OP_SORT = 3;

    public DefaultRecordManager(Context ctx, String encoding, String file, int limit, boolean saveDef, boolean autoSort) throws IOException {
        this.ctx = ctx;
        this.file = file;
        this.encoding = encoding;
        this.limit = limit;
        this.saveDef = saveDef;
        this.autoSort = autoSort;
        modified = false;

        boolean fileExists = fileExists(file);
        DataInputStream in = null;
        try {
            if (fileExists) {
                in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(file), DictConfig.IO_BUFFERED_READ_SIZE));

                // File layout: a short record count, then for each record an int index, an
                // unsigned-byte length and the word bytes in the given encoding, plus, when
                // saveDef, an unsigned-short length and the definition bytes.
                orgNumRecords = in.readShort();
                // The scratch buffer is replaced only when a field is longer than it.
                byte[] buff = new byte[64];
                for (int i = 0; i < orgNumRecords; i++) {
                    int index = in.readInt();
                    int size = in.readUnsignedByte();
                    if (buff.length < size) buff = new byte[size];
                    in.read(buff, 0, size);
                    String word = new String(buff, 0, size, encoding);
                    String def = null;
                    if (saveDef) {
                        size = in.readUnsignedShort();
                        if (buff.length < size) buff = new byte[size];
                        in.read(buff, 0, size);
                        def = new String(buff, 0, size, encoding);
                    }
                    Record r = new Record(index, word, def);
                    records.add(r);
                    wordsLc.put(r.entryLc, r);
                    indice.put(r.index, r);
                }
                in.close();
            }

        } catch (Throwable e) {
            // Any failure while loading deletes the file; records read before the failure stay in
            // memory.
            try {
                if (in != null) in.close();
            } catch (IOException e1) {
            }
            ctx.deleteFile(file);
        }
    }

    public DefaultRecordManager(DictionaryCore owner, String file, int limit, boolean saveDef, boolean autoSort) throws IOException {
        // owner is assigned only after the delegated constructor returns, so loading runs with
        // owner null and uses the context passed in.
        this(owner.getContext(), owner.getEncoding(), file, limit, saveDef, autoSort);
        this.owner = owner;
    }

    private boolean fileExists(String file) {
        boolean fileExists = false;
        if (owner != null) ctx = owner.getContext();
        // File names are matched ignoring case.
        String[] files = ctx.fileList();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].equalsIgnoreCase(file)) {
                    fileExists = true;
                    break;
                }
            }
        }
        return fileExists;
    }

    /**
     * An existing word is taken out and re-appended with the new index and definition, so it moves
     * to the end; a full list first drops position 0. With limit 3 and [a, b, c], adding b gives
     * [a, c, b] without eviction, and adding d then gives [c, b, d].
     */
    public void add(int index, String word, String def) {
        String wordLc = word.toLowerCase();
        Record r = wordsLc.get(wordLc);
        if (r != null) {
            records.remove(r);
        }

        if (records.size() == limit) {
            removeByRecordIdx(0);
        }
        if (r == null) {
            r = new Record(index, word, wordLc, def);
            wordsLc.put(r.entryLc, r);
            indice.put(index, r);
        } else {
            // The index map is rekeyed because the record's database index changes.
            indice.remove(r.index);
            indice.put(index, r);
            r.index = index;
            r.def = def;
        }
        records.add(r);
        if (owner != null) owner.recordManagerChanged(this, OP_ADD, index);
        modified = true;

        // With autoSort the list is reordered by database index after every add, so position 0
        // then holds the lowest index.
        if (autoSort) sort();
    }

    public boolean removeByWordIdx(int index) {
        boolean ret = true;
        // The record is found through the index map, then taken out of the list and the word map.
        Record r = indice.remove(index);
        if (r != null) {
            records.remove(r);
            wordsLc.remove(r.entryLc);
            if (owner != null) {
                owner.recordManagerChanged(this, OP_REMOVE, index);
            }
            modified = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public String removeByRecordIdx(int idx) {
        Record r = records.remove(idx);
        if (r != null) {
            records.remove(r);
            wordsLc.remove(r.entryLc);
            // The index map is searched by value, since only the record is known here.
            indice.values().remove(r);
        }
        if (owner != null) owner.recordManagerChanged(this, OP_REMOVE, r.index);
        modified = true;
        return r.entry;
    }

    public boolean contains(int dbIndex) {
        return indice.containsKey(dbIndex);
    }

    public boolean contains(String entry) {
        Record r = wordsLc.get(entry.toLowerCase());
        return r != null;
    }

    public void removeAll() {
        // The owner is told before the records are cleared.
        if (owner != null) owner.recordManagerChanged(this, OP_REMOVE_ALL, 0);
        records.clear();
        wordsLc.clear();
        indice.clear();
        modified = true;
    }

    public void close() throws IOException {
        save();
    }

    public void save() throws IOException {
        // When free space is known, writing is skipped if it is below a nominal size per record
        // added since load; with no growth the product is 0 or less, so it never blocks.
        if (modified) {
            long free = StorageStatus.getAvailableInternalStorageSize();
            if (free > -1) {
                int n = records.size() - orgNumRecords;
                if (free < (saveDef ? DictConfig.NOMINAL_USER_WORD_SIZE : DictConfig.NOMINAL_HISBOOKMARK_SIZE) * n)
                    return; // skip writing when internal storage is too low for the added records
            }
            // The context is refreshed from the owner before the file is opened.
            if (owner != null) ctx = owner.getContext();
            // The private mode replaces the whole file.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ctx.openFileOutput(file, Context.MODE_PRIVATE)));
            try {
                out.writeShort(records.size());
                for (int i = 0; i < records.size(); i++) {
                    Record r = records.get(i);
                    out.writeInt(r.index);
                    byte[] buff = r.entry.getBytes(encoding);
                    // Only the low 8 bits of the length are written, matching readUnsignedByte on load.
                    out.writeByte(buff.length);
                    out.write(buff, 0, buff.length);
                    if (saveDef) {
                        buff = r.def.getBytes(encoding);
                        out.writeShort(buff.length);
                        out.write(buff, 0, buff.length);
                    }
                }
            } finally {
                out.close();
            }
        }
    }

    public int getLimit() {
        return limit;
    }

    public int size() {
        return records.size();
    }

    public boolean full() {
        return limit == records.size();
    }

    public void sort() {
        // Sorts ascending by database index; Collections.sort is stable, so records with equal
        // indexes keep their order.
        if (records.size() == 1) return;
        Collections.sort(records, new Comparator<Record>() {

            public int compare(Record r1, Record r2) {
                return r1.index < r2.index ? -1 : (r1.index > r2.index ? 1 : 0);
            }
        });
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DefaultRecordManager: file=");
        sb.append(file);
        sb.append("\n----------------------------------");
        for (int i = 0; i < records.size(); i++) {
            Record r = records.get(i);
            sb.append(r.index);
            sb.append(":");
            sb.append(r.entry);
            sb.append("\n");
        }
        sb.append("----------------------------------");
        return sb.toString();
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public int getDbIndex(int idx) {
        // Positional getters take list positions, which shift after adds, removals and sorts.
        return records.get(idx).index;
    }

    public int getDbIndex(String entry) {
        entry = entry.toLowerCase();
        Record r = wordsLc.get(entry);
        return r != null ? r.index : -1;
    }

    public String getWord(int idx) {
        return records.get(idx).entry;
    }

    public String getWordLc(int idx) {
        return records.get(idx).entryLc;
    }

    public String getDefinition(int idx) {
        return records.get(idx).def;
    }

    public int getWordIndex(String entry) {
        entry = entry.toLowerCase();
        Record r = wordsLc.get(entry);
        // indexOf scans the list, so this is linear in the record count.
        return r != null ? records.indexOf(r) : -1;
    }

    public void setIndex(int idx, int dbIndex) {
        records.get(idx).index = dbIndex;
    }

    /**
     * Shifts the stored database index by inc; e.g. 10 with inc -1 gives 9.
     */
    public void incIndex(int idx, int inc) {
        Record r = records.get(idx);
        r.index += inc;
    }

    public boolean hasRecords() {
        return size() > 0;
    }
}
