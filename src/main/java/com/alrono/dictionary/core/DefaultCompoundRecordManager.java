/*
 * Presents several record managers as one list whose positions run through each member in order of
 * registration. Positional calls find the owning member and a local position through
 * getRecordManager, while word lookups try members in turn and stop at the first hit. Adds and
 * index edits go to the member chosen by setCurrentDict, which defaults to the first. A map from
 * lowercase word to numeric member id is filled at registration and on each add.
 */
package com.alrono.dictionary.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DefaultCompoundRecordManager implements CompoundRecordManager {

    /**
     * Registration order fixes both the combined positions and the list positions that
     * setCurrentDict selects.
     */
    final ArrayList<RecordManagerId> rms = new ArrayList<RecordManagerId>();
    /**
     * A word present in several members maps to the member registered or added to last.
     */
    final HashMap<String, Integer> wordToDbId = new HashMap<String, Integer>();
    int curDictId;
    int limit;
    String name;

    public DefaultCompoundRecordManager() {
    }

    public DefaultCompoundRecordManager(String name) {
        this();
        this.name = name;
    }

    /**
     * Ids are compared as text, so the int overload finds "5" but not "05"; an unknown id throws
     * IllegalArgumentException.
     */
    public void setCurrentDict(String curDict) {
        for (int i = 0; i < rms.size(); i++) {
            if (rms.get(i).id.equals(curDict)) {
                curDictId = i;
                return;
            }
        }
        System.out.println("UnifiedRecordManager.setCurrentDict(String): specified dbCategory not found: " + curDict);
        throw new IllegalArgumentException();
    }


    public void setCurrentDict(int curDict) {
        setCurrentDict(Integer.toString(curDict));
    }

    @Override
    public void addRecordManager(RecordManager rm, String id) {
        rms.add(new RecordManagerId(id, rm));
        // The id must parse as an int, or NumberFormatException is thrown after the member has
        // already been listed.
        Integer dbId = Integer.parseInt(id);
        for (int i = 0; i < rm.size(); i++)
            wordToDbId.put(rm.getWordLc(i), dbId);
    }

    @Override
    public void addRecordManager(RecordManager rm, int id) {
        addRecordManager(rm, Integer.toString(id));
    }

    public int getDictIdAtIdx(String entry) {
        // A word that was never registered yields null from the map, and unboxing it throws
        // NullPointerException.
        return wordToDbId.get(entry.toLowerCase());
    }


    /**
     * Writes to the current member and records that member's id for the lowercase word.
     */
    public void add(int dbId, String entry, String def) {
        rms.get(curDictId).rm.add(dbId, entry, def);
        wordToDbId.put(entry.toLowerCase(), Integer.parseInt(rms.get(curDictId).id));
    }


    public void close() throws IOException {
        save();
        rms.clear();
        wordToDbId.clear();
    }

    /**
     * Each member is saved through its own close method.
     */
    public void save() throws IOException {
        for (int i = 0; i < rms.size(); i++)
            rms.get(i).rm.close();
    }

    public boolean contains(int dbIndex) {
        for (int i = 0; i < rms.size(); i++) {
            if (rms.get(i).rm.contains(dbIndex))
                return true;
        }
        return false;
    }

    public boolean contains(String entry) {
        for (int i = 0; i < rms.size(); i++) {
            if (rms.get(i).rm.contains(entry))
                return true;
        }
        return false;
    }

    public int getLimit() {
        // The smallest member limit is computed on the first call and cached; members added later
        // don't change it.
        if (limit == 0) {
            limit = Integer.MAX_VALUE;
            for (int i = 0; i < rms.size(); i++)
                if (limit > rms.get(i).rm.getLimit())
                    limit = rms.get(i).rm.getLimit();
        }
        return limit;
    }

    public int size() {
        // With no members, size throws, and so do full, hasRecords and getLastWord, which call it.
        if (rms.size() == 0)
            throw new IllegalStateException();
        int nc = 0;
        for (int i = 0; i < rms.size(); i++)
            nc += rms.get(i).rm.size();
        return nc;
    }

    public boolean full() {
        return getLimit() == size();
    }


    public boolean isModified() {
        for (int i = 0; i < rms.size(); i++)
            if (rms.get(i).rm.isModified())
                return true;
        return false;
    }


    public void removeAll() {
        for (int i = 0; i < rms.size(); i++)
            rms.get(i).rm.removeAll();
    }

    /**
     * Only the first member whose contains accepts the entry is scanned, and there the word must
     * match exactly; otherwise false is returned without trying later members.
     */
    public boolean remove(String entry) {
        for (int i = 0; i < rms.size(); i++) {
            RecordManager rm = rms.get(i).rm;
            if (rm.contains(entry)) {
                for (int j = 0; j < rm.size(); j++) {
                    if (rm.getWord(j).equals(entry)) {
                        rm.removeByRecordIdx(j);
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    public String removeByRecordIdx(int idx) {
        Object ret[] = getRecordManager(idx);
        // Returns the word removed from the owning member.
        return ((RecordManager) ret[1]).removeByRecordIdx(idx - ((Integer) ret[0]).intValue());
    }

    public boolean removeByWordIdx(int dbIndex) {
        for (int i = 0; i < rms.size(); i++)
            if (rms.get(i).rm.removeByWordIdx(dbIndex))
                return true;
        return false;
    }

    public void setModified(boolean modified) {
        for (int i = 0; i < rms.size(); i++)
            rms.get(i).rm.setModified(modified);
    }

    public void sort() {
        for (int i = 0; i < rms.size(); i++)
            rms.get(i).rm.sort();
    }

    static class RecordManagerId {
        String id;
        RecordManager rm;

        public RecordManagerId(String id, RecordManager rm) {
            this.id = id;
            this.rm = rm;
        }
    }

    /**
     * Walks cumulative sizes: with members of 3 and 5 records, idx 4 passes end 3, stops at end 8,
     * and returns start 3 with the second member, so the local position is 1. The result is
     * {start, member}.
     */
    protected Object[] getRecordManager(int idx) {
        int start, next = 0, end = 0;
        for (; ; ) {
            end += rms.get(next++).rm.size();
            if (idx < end) {
                start = end;
                if (idx >= end)
                    throw new IllegalArgumentException();
                start -= rms.get(next - 1).rm.size();
                break;
            }
        }

        Object ret[] = new Object[2];
        ret[0] = start;
        ret[1] = rms.get(next - 1).rm;
        return ret;
    }

    public int getDbIndex(int idx) {
        Object ret[] = getRecordManager(idx);
        return ((RecordManager) ret[1]).getDbIndex(idx - ((Integer) ret[0]).intValue());
    }

    public int getDbIndex(String word) {
        int idx;
        for (int i = 0; i < rms.size(); i++) {
            idx = rms.get(i).rm.getDbIndex(word);
            if (idx > -1)
                return idx;
        }
        return -1;
    }

    public String getWord(int idx) {
        Object ret[] = getRecordManager(idx);
        return ((RecordManager) ret[1]).getWord(idx - ((Integer) ret[0]).intValue());
    }

    public String getWordLc(int idx) {
        Object ret[] = getRecordManager(idx);
        return ((RecordManager) ret[1]).getWordLc(idx - ((Integer) ret[0]).intValue());
    }

    public String getLastWord() {
        Object ret[] = getRecordManager(size() - 1);
        return ((RecordManager) ret[1]).getWord(size() - 1 - ((Integer) ret[0]).intValue());
    }


    /**
     * Adds the sizes of the members passed; with sizes 3 and 5 and a hit at local position 2 in
     * the second, the result is 5.
     */
    public int getWordIndex(String word) {
        int index = 0;
        for (int i = 0; i < rms.size(); i++) {
            int idx = rms.get(i).rm.getWordIndex(word);
            if (idx >= 0)
                return index + idx;
            index += rms.get(i).rm.size();
        }
        return -1;
    }

    public void incIndex(int idx, int inc) {
        // idx is a position within the current member, not a combined position.
        rms.get(curDictId).rm.incIndex(idx, inc);

    }

    public void setIndex(int idx, int dbIndex) {
        rms.get(curDictId).rm.setIndex(idx, dbIndex);

    }


    public boolean hasRecords() {
        return size() > 0;

    }
}
