/*
 * Serves dictionary lookups from a database with two inputs. Input 0 holds a header followed by a
 * byte trie that maps lower-cased, encoded words to entry indices. Input 1 holds a table of 4-byte
 * explanation addresses followed by the explanation data. init must succeed before most public
 * lookups stop throwing IllegalStateException. search descends the trie through a per-instance
 * cache of index-file blocks, while word and explanation reads go through checkAndLoadBuffer,
 * which finds or loads a pair of static address and explanation buffers that all instances share
 * and that are marked with their owner. Optional history, bookmark and user dictionary managers
 * sit on top: user entries are spliced into the index space, and recordManagerChanged keeps stored
 * indices in step.
 */
package com.alrono.dictionary.core;

import android.content.Context;

import com.alrono.config.DictConfig;
import com.alrono.dictionary.db.Database;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DictionaryCore {
    /**
     * Positions in the int[] returned by checkAndLoadBuffer: which shared explanation buffer holds
     * the entry, the entry's address in explanation space, and its length in bytes.
     */
    public static final int CHECK_RESULT_BUFFER_ID = 0;
    public static final int CHECK_RESULT_ADDR = 1;
    public static final int CHECK_RESULT_LENGTH = 2;

    // page size used to align explanation buffers, never below 8192
    private static int _pageSize = DictConfig.DEFAULT_PAGE_SIZE;

    /**
     * The page size is static, so it applies to every instance at once. loadBuffer aligns with it
     * immediately, while the buffer size is only derived from it by a later init. Values under
     * DictConfig.MIN_PAGE_SIZE are raised to that minimum.
     */
    public static void setPageSize(int _pageSize) {
        DictionaryCore._pageSize = _pageSize;
        if (_pageSize < DictConfig.MIN_PAGE_SIZE) DictionaryCore._pageSize = DictConfig.MIN_PAGE_SIZE;
    }

    /**
     * Marks every shared address buffer as owned by no instance, so the next checkAndLoadBuffer
     * reads the entry's addresses from the data file again. Explanation buffers keep their owners.
     * Does nothing while the most recent init has not succeeded.
     */
    public static void clear() {
        if (initFailed) return;
        for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++)
            if (DictionaryCore.idxBuffers[i] != null) DictionaryCore.idxBuffers[i].curDict = null;
    }

    /**
     * Static switch shared by all instances. When true, loadBuffer only looks at buffers this
     * instance owns, and checkAndLoadBuffer takes a buffer owned by another instance before
     * evicting one of its own.
     */
    private static boolean multipleInstances;


    public static void setMultipleInstances(boolean multipleInstances) {
        DictionaryCore.multipleInstances = multipleInstances;
    }

    public static boolean isMultipleInstances() {
        return multipleInstances;
    }

    /**
     * Static, so it reflects the most recent init of any instance: it is set before the header is
     * read and cleared only when reinit runs to its end.
     */
    private static boolean initFailed;

    // debug counters
    static int debugIdxBuffer;
    static int debugExpBuffer;
    static int debugSearchCount;
    static int debugWordWidth;
    public static int debugFileAccessCount;

    public static int getDebugIdxBufferLoadCount() {
        return debugIdxBuffer;
    }

    public static int getDebugExpBufferLoadCount() {
        return debugExpBuffer;
    }

    public static int getDebugSearchCount() {
        return debugSearchCount;
    }

    public static int getDebugFileAccessCount() {
        return debugFileAccessCount;
    }

    static int debugIndexFileLoad;

    public static int getDebugIndexFileLoadCount() {
        return debugIndexFileLoad;
    }

    /**
     * Mean encoded byte length of the texts passed to search(String). Before any search this is 0f
     * / 0 as a float, which is NaN.
     */
    public static float getDebugWordWidth() {
        return (float) debugWordWidth / debugSearchCount;
    }

    public static float getDebugFileAccessPerSearch() {
        return (float) debugFileAccessCount / debugSearchCount;
    }

    /**
     * The instance is unusable until init succeeds; most lookups throw IllegalStateException
     * before that.
     */
    public DictionaryCore() {
        notInited = true;
    }

    /**
     * Stores the database, context and record flag and sizes the explanation buffers, then leaves
     * all file work to reinit and returns its result. initFailed stays true if reinit fails.
     */
    public boolean init(Context ctx, Database database, boolean enableRecord) {
        if (IDX_BUFFERS[0] == null) setPageSize(_pageSize);
        initFailed = true;
        this.database = database;
        this.ctx = ctx;
        this.enableRecords = enableRecord;

        // An explanation buffer spans two pages, e.g. 16384 bytes with 8192-byte pages; address
        // buffers later get bufferSize / DictConfig.EXP_TO_IDX_RATIO.
        bufferSize = _pageSize * 2;

        return reinit();
    }

    public boolean reinit() {
        // A missing resource returns false before any state is touched, so notInited keeps its
        // previous value.
        if (!database.resourceExists()) {
            System.out.println("index file not found" + database);
            return false;
        }

        curDataIdx = 0;
        selected = 0;

        try {
            // The explanation and address buffers are static, so only the first instance to get
            // here allocates them, using its own bufferSize; later instances reuse them as they
            // are.
            if (expBuffers[0] == null) {
                for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++)
                    expBuffers[i] = new Buffer(bufferSize);
            }

            // Slot 0 of the block cache is reserved for the root node at location 0.
            // checkAndLoadIdxFile scans only slots 1 and up, and a count of Integer.MAX_VALUE
            // keeps slot 0 from being picked as least recently used. The other slots start empty
            // (-1) with the lowest count, so they are filled first.
            IDX_BUFFERS_COUNT[0] = Integer.MAX_VALUE;
            IDX_BUFFERS_LOCATION[0] = -1;
            for (int i = 1; i < DictConfig.NUM_IDX_BUFFER; i++) {
                IDX_BUFFERS_COUNT[i] = Integer.MIN_VALUE;
                IDX_BUFFERS_LOCATION[i] = -1;
            }
            // Use stamps are handed out from Integer.MIN_VALUE upward; a larger stamp means a more
            // recent use.
            lastUsed = Integer.MIN_VALUE;

            // idxSkip is 0 while the header is read, so it is read from the start of the file.
            // Reading the header leaves a sequential stream at idxSkip, which matches
            // lastLocation 0 (node location 0).
            idxSkip = 0;
            openIndexInput();
            loadIndexHeader(true);
            if (idxBuffers[0] == null) {
                for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++)
                    idxBuffers[i] = new Buffer(bufferSize / DictConfig.EXP_TO_IDX_RATIO);
            }

            // initialize record managers (only create record files on the first time the app runs)
            initRecordManagersIfNeeded(ctx);

            // An address buffer holds cacheSize / 4 four-byte addresses, and loadBuffer places
            // that window inside the table of numEntries addresses, so a dictionary with fewer
            // words is rejected. This is an IllegalStateException, not an IOException, so the
            // catch below does not handle it.
            if (getNumWords() < idxBuffers[0].cacheSize / 4) throw new IllegalStateException("The number of words ("
                    + getNumWords() + ") are smaller than the number of data index indice loaded at once ("
                    + (idxBuffers[0].cacheSize / 4) + "), " + "considering increase the value for DictConfig.EXP_TO_IDX_RATIO.");

            initFailed = false;
            notInited = false;

            return true;
        } catch (IOException e) {
            // On an I/O error each input is closed in its own try, so one failing close does not
            // leave the rest open. false is returned with initFailed still set.
            e.printStackTrace();
            try {
                if (inIdx != null) {
                    inIdx.close();
                    inIdx = null;
                    lastLocation = 0;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (inIdxRand != null) {
                    inIdxRand.close();
                    inIdxRand = null;
                    lastLocation = 0;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (database != null) {
                    database.closeInput(0);
                    database.closeInput(1);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (inData != null) inData.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Builds the history, bookmark and user dictionary managers, named after the database with the
     * suffixes .his, .bkm and .udc. This happens only when records are enabled, a context is given
     * and history is still null. historyPos starts at the end of the history. An IOException is
     * rethrown wrapped in IllegalStateException.
     */
    public void initRecordManagersIfNeeded(Context ctx) {
        try {
            this.ctx = ctx;
            if (enableRecords && history == null && ctx != null) {
                history = new DefaultRecordManager(this, database.getDbName() + ".his", DictConfig.HISTORY_LIMIT, false, false);
                bookmarks = new DefaultRecordManager(this, database.getDbName() + ".bkm", DictConfig.BOOKMARKS_LIMIT, false, true);
                userDict = new DefaultRecordManager(this, database.getDbName() + ".udc", DictConfig.USER_DICT_LIMIT, true, true);
                historyPos = history.size();
                recordManagersInited = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closing nulls the managers and clears recordManagersInited, so the following call builds
     * them anew from their files with the current context.
     */
    public void resetRecordManagers() {
        closeRecordManagers();
        initRecordManagersIfNeeded(ctx);
    }

    /**
     * Each manager is saved in its own try, so a failure in one is ignored and does not stop the
     * others from being saved.
     */
    public void saveRecordManagers() {
        if (!enableRecords || !recordManagersInited) return;
        try {
            history.save();
        } catch (IOException e) {
        }
        try {
            bookmarks.save();
        } catch (IOException e) {
        }
        try {
            userDict.save();
        } catch (IOException e) {
        }
    }

    /**
     * Closes each manager even if an earlier one failed, drops the references and clears the flag.
     * Does nothing when records are off or were never set up.
     */
    private void closeRecordManagers() {
        if (!enableRecords || !recordManagersInited) return;
        try {
            history.close();
        } catch (IOException e) {
        }
        history = null;
        try {
            bookmarks.close();
        } catch (IOException e) {
        }
        bookmarks = null;
        try {
            userDict.close();
        } catch (IOException e) {
        }
        userDict = null;
        recordManagersInited = false;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Reads the header from whichever index input openIndexInput opened: the control int, the
     * entry count, the space-break flag and the encoding name, then derives idxSkip from their
     * sizes. With processCtrl false the control word is read but the flags derived from it keep
     * their values.
     */
    private void loadIndexHeader(boolean processCtrl) throws IOException {
        control = useRand ? inIdxRand.readInt() : inIdx.readInt();
        if (useRand) {
            idxFileSize = inIdxRand.length();
        }
        if (processCtrl) {
            compressedEntry = (control & DBControls.CONTROL_FLAG_COMPRESS_ENTRY) != 0;
            compressionMethod = control & DBControls.CONTROL_FLAG_COMPRESS_METHOD_MASK;
            // A method field with every mask bit set is rejected. A compressed file whose method
            // field is 0 falls back to JZLib.
            if (compressionMethod == DBControls.CONTROL_FLAG_COMPRESS_METHOD_MASK)
                throw new IllegalStateException("The file is compressed, but no valid compression method is specified " +
                        "(retrieved value=" + compressionMethod + ")");
            if (compressedEntry && compressionMethod == 0) {
                compressionMethod = DBControls.CONTROL_FLAG_COMPRESS_METHOD_JZLIB;
                System.out.println("*Compression method not specified, uses default compression (JZLib).");
            }

            if ((control & DBControls.CONTROL_FLAG_EE_EXTENDED_FIELDS) != 0) extended = true;
        }

        numEntries = useRand ? inIdxRand.readInt() : inIdx.readInt();
        spaceBreak = useRand ? inIdxRand.readBoolean() : inIdx.readBoolean();
        encoding = useRand ? inIdxRand.readUTF() : inIdx.readUTF();

        // calculate idxSkip, the bytes used before index entries
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bos);
        dout.writeUTF(encoding);
        // The header is two ints and a boolean (9 bytes) plus writeUTF's form of the encoding
        // name: a 2-byte length and the encoded bytes. A five-byte name gives 7 + 9 = 16, so trie
        // location 0 is file byte 16.
        idxSkip = bos.size() + 4 * 2 + 1;

        debugIndexFileLoad++;
        debugFileAccessCount++;
    }

    /**
     * Shared result of checkAndLoadBuffer: the buffer id (index 0), the address of the explanation entry (index 1)
     * and the entry length (index 2). The array is reused, so it must be used or discarded before the next call.
     */
    private static final int[] checkResult = new int[3];

    /**
     * Finds entry idx's explanation in the data file and makes sure one shared explanation buffer
     * holds it. The entry starts at its address in the 4-byte address table and ends at the next
     * entry's address, or at lastEntryEnd for the last entry. Both values come from an owned
     * address buffer when one covers them, and otherwise from a fresh read of the file. Returns
     * the shared checkResult array.
     */
    private int[] checkAndLoadBuffer(int idx) throws IOException {
        try {
            // calculate the address of the entry from the data index
            int addr = 0, lastAddr = 0;
            boolean found = false;

            // The last entry needs only its own address, since its end is lastEntryEnd; every
            // other entry needs its own address and the next one, 8 bytes.
            int checkWidth = idx == numEntries - 1 ? 4 : 2 * 4;

            for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++) {
                // Entry idx's address sits at byte (idx + 1) * 4 of the data file, after the
                // leading lastEntryEnd int; for idx 10 that is bytes 44 to 47.
                if (idxBuffers[i].curDict == this
                        && idxBuffers[i].containEntry((idx + 1) * 4, checkWidth)) {
                    DataInputStream din = idxBuffers[i].openDataInputStream((idx + 1) * 4);
                    // normal words have 4 bytes each for storing addresses
                    addr = din.readInt();
                    lastAddr = idx == numEntries - 1 ? lastEntryEnd : din.readInt();
                    found = true;
                    break;
                }
            }

            lastDataAddr = addr;

            // Not cached: the data file is opened from its start, lastEntryEnd is read first, and
            // idx * 4 bytes are skipped so the next read lands on entry idx's address. The stream
            // is closed again before any buffer is loaded.
            if (!found) {
                if (inData != null) {
                    inData.close();
                    inData = null;
                }
                inData = database.openBufferedDataInput(1);

                debugIdxBuffer++;
                debugFileAccessCount++;

                lastEntryEnd = inData.readInt();

                // skipBytes may skip fewer bytes than asked, so it is repeated until the whole
                // distance is covered.
                for (int toSkip = idx * 4; toSkip > 0; ) toSkip -= inData.skipBytes(toSkip);
                addr = inData.readInt();
                if (idx == numEntries - 1) lastAddr = lastEntryEnd;
                else lastAddr = inData.readInt();
                inData.close();

                inData = null;
            }

            // The entry length is the gap to the next address; addresses 5000 and 5320 give 320
            // bytes.
            int len = lastAddr - addr;
            checkResult[CHECK_RESULT_LENGTH] = len;

            // check if the entry is already loaded
            for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++) {
                if (expBuffers[i].curDict == this && expBuffers[i].containEntry(addr, len)) {
                    checkResult[CHECK_RESULT_ADDR] = addr;
                    checkResult[CHECK_RESULT_BUFFER_ID] = i;
                    return checkResult;
                }
            }

            // load the explanation into an unused buffer
            for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++) {
                // Buffers are tried in this order: one of this instance that already holds the
                // whole entry, then one owned by no instance, then (with multiple instances) one
                // owned by another instance, then one starting below addr and reaching past it,
                // then any starting below addr, and last of all buffer 0.
                if (expBuffers[i].curDict == null) {
                    loadBuffer(idx, i, addr, len);
                    checkResult[CHECK_RESULT_ADDR] = addr;
                    checkResult[CHECK_RESULT_BUFFER_ID] = i;
                    return checkResult;
                }
            }

            // with multiple instances sharing the buffers, take a buffer of another instance
            if (multipleInstances)
                for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++)
                    if (expBuffers[i].curDict != this) {
                        loadBuffer(idx, i, addr, len);
                        checkResult[CHECK_RESULT_ADDR] = addr;
                        checkResult[CHECK_RESULT_BUFFER_ID] = i;
                        return checkResult;
                    }

            // first check if there is any buffer which a half buffer intersects with it (the other half is for predicting
            // scrolling direction)
            for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++) {
                if (expBuffers[i].getOverallOffset() < addr && expBuffers[i].getOverallOffset()
                        + expBuffers[i].cacheSize > addr
                        && expBuffers[i].getOverallOffset() + 2 * expBuffers[i].cacheSize >= addr) {
                    loadBuffer(idx, i, addr, len);
                    checkResult[CHECK_RESULT_ADDR] = addr;
                    checkResult[CHECK_RESULT_BUFFER_ID] = i;
                    return checkResult;
                }
            }

            // this time, choose the one which does not reach the target address
            for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++)
                if (expBuffers[i].getOverallOffset() < addr) {
                    loadBuffer(idx, i, addr, len);
                    checkResult[CHECK_RESULT_ADDR] = addr;
                    checkResult[CHECK_RESULT_BUFFER_ID] = i;
                    return checkResult;
                }

            // Reached only when every buffer starts at or past addr.
            loadBuffer(idx, 0, addr, len);
            checkResult[CHECK_RESULT_ADDR] = addr;
            checkResult[CHECK_RESULT_BUFFER_ID] = 0;
            return checkResult;
        } catch (IOException e) {
            System.out.println("IOE while loading idx=" + idx);
            throw e;
        }
    }

    /**
     * Maps a modified index, in which user dictionary entries sit among the database words, to
     * either a user entry or a database entry. For user entries with indices 3 and 7 stored in
     * that order, request 9 passes 7 (9 becomes 8) and then 3 (8 becomes 7), so database entry 7
     * is read. Request 7 returns the user entry at once. Repeating the last index returns the
     * cached Explanation.
     */
    public Explanation getExplanationAtModifiedIdx(int idx) throws IOException {
        if (notInited) throw new IllegalStateException("DictionaryCore not inited");

        if (idx != lastExpIdx || lastExp == null) {
            int requestedIdx = idx;
            if (enableRecords && recordManagersInited) {
                int max = userDict.size();
                // Each user index is compared against the already shifted idx, so the result
                // depends on the order in which the manager stores its entries.
                for (int i = max - 1; i >= 0; i--)
                    if (userDict.getDbIndex(i) < idx)
                        idx--;
                    else if (userDict.getDbIndex(i) == idx) {
                        // A user entry becomes an Explanation holding its word and a single
                        // ExplanationEntry with the stored definition.
                        Explanation exp = new Explanation();
                        lastExpIdx = requestedIdx;
                        lastExp = exp;
                        exp.word = userDict.getWord(i);
                        ExplanationEntry ee = new ExplanationEntry();
                        ee.definition = userDict.getDefinition(i);
                        exp.expItems = new ExplanationEntry[1];
                        exp.expItems[0] = ee;

                        return exp;
                    }
            }
            // The cache key is the requested index rather than the shifted database index that
            // getExplanationAtIdx recorded, so repeating the same request hits the cache.
            Explanation exp = getExplanationAtIdx(idx);
            lastExpIdx = requestedIdx;
            return exp;
        } else
            return lastExp; //can still reuse the last result
    }

    /**
     * Loads the entry into a shared explanation buffer and parses it from the entry's address,
     * using the compression and extended-field settings read from the header.
     */
    private Explanation getExplanationAtIdx(int idx) throws IOException {
        // obtain explanation entry
        int[] checkResult = checkAndLoadBuffer(idx);
        System.out.println(checkResult[CHECK_RESULT_BUFFER_ID] + ", " + checkResult[CHECK_RESULT_ADDR]);

        // Clearing the cache first means a failed parse leaves no stale result, and the next call
        // with the same index reloads.
        lastExp = null;

        Explanation exp = new Explanation();
        exp.buildExplanation(idx, encoding, expBuffers[checkResult[CHECK_RESULT_BUFFER_ID]].openDataInputStream(checkResult[CHECK_RESULT_ADDR]),
                compressedEntry, compressionMethod, extended);

        lastExpIdx = idx;
        lastExp = exp;

        return exp;
    }

    /**
     * Loads explanation buffer bufIdx so that it covers addr until addr + length, together with the matching part of
     * the data index. This invalidates all previous checkAndLoadBuffer() results.
     */
    private void loadBuffer(int idx, int bufIdx, int addr, int length) throws IOException {
        // Picks a window start for buffer bufIdx, then opens the data file once. It reads the
        // matching slice of the address table into idxBuffers[bufIdx] and the explanation window
        // into expBuffers[bufIdx], then closes the file. Both buffers are stamped with this
        // instance as owner.
        int cacheSize = expBuffers[0].cacheSize;
        // Page-aligned end past the entry: with 8192-byte pages, addr 10000 and length 500 give
        // endAddr (10500 / 8192) * 8192 + 8192 = 16384 and startAddr 8192.
        int endAddr = (addr + length) / _pageSize * _pageSize + _pageSize;
        int startAddr = endAddr - _pageSize;
        int prevAddr = 0;

        try {
            // When startAddr is no more than one buffer size past a considered buffer's start,
            // startAddr is moved to the last address below that buffer's end, as found in its
            // address buffer.
            for (int i = 0; i < DictConfig.NUM_EXP_BUFFER; i++) {
                if (expBuffers[i].curDict == this || !multipleInstances) {
                    int offset = expBuffers[i].getOverallOffset();
                    if (offset < endAddr && offset > startAddr) endAddr = offset;
                    if (startAddr <= offset + cacheSize) {
                        int canBuffer = offset + cacheSize;
                        // find the last indexed address before the end of this buffer
                        DataInputStream tin = idxBuffers[i].openDataInputStream(0);
                        int bytesRead = 4;
                        // An address buffer at offset 0 begins with the lastEntryEnd int, which is
                        // read past here.
                        if (idxBuffers[i].getOverallOffset() == 0)
                            tin.readInt();
                        // The scan stops at the first address at or past the buffer's end, or when
                        // bytesRead reaches the address buffer's size.
                        while (true) {
                            int entryAddr = tin.readInt();
                            if (entryAddr < canBuffer) {
                                prevAddr = entryAddr;
                                bytesRead += 4;
                                if (bytesRead != idxBuffers[i].cacheSize) continue;
                            }
                            startAddr = prevAddr;
                            break;
                        }
                    }
                }
            }

            Buffer expBuf = expBuffers[bufIdx];
            expBuf.curDict = this;

            // center the entry in the buffer unless it already fits, then keep the buffer inside the data
            if (startAddr + cacheSize < addr + length || startAddr > addr) startAddr = addr - cacheSize / 2;
            // With a 16384-byte buffer, addr 20000 and length 500, a start of 0 does not cover the
            // entry and is centred to 20000 - 8192 = 11808. The window is then moved back so it
            // ends at lastEntryEnd, or clamped to the range 0..addr.
            if (startAddr + cacheSize > lastEntryEnd) startAddr = lastEntryEnd - cacheSize;
            else {
                if (startAddr < 0) startAddr = 0;
                else if (startAddr > addr) startAddr = addr;
            }
            expBuf.setOverallOffset(startAddr);

            if (inData == null) {
                curDataIdx = expBuf.getOverallOffset() + 1;
            }

            if (inData != null) {
                inData.close();
                inData = null;
            }
            Buffer idxBuf = idxBuffers[bufIdx];

            inData = database.openBufferedDataInput(1);
            debugExpBuffer++;
            debugFileAccessCount++;

            // calculate the new skip start
            int skip = idx * 4 - (idxBuf.cacheSize * (addr - expBuf.getOverallOffset()) / cacheSize);
            idxBuf.setOverallOffset(skip);
            // If entry idx's address falls outside that window, the window is centred on it
            // instead.
            if (skip / 4 > idx || (skip + idxBuf.cacheSize) / 4 < idx)
                skip = idxBuf.setOverallOffset(idx * 4 - idxBuf.cacheSize / 2);

            // wordIdx[0] is entry 1...
            if (skip < 4) skip = idxBuf.setOverallOffset(4);
            else if (skip + idxBuf.cacheSize > (numEntries - 8) * 4)
                skip = idxBuf.setOverallOffset((numEntries + 1) * 4 - idxBuf.cacheSize);
            // Before skipping, the window was clamped so it never starts below byte 4, which keeps
            // the leading lastEntryEnd out. Near the table's end it was instead placed to end at
            // byte (numEntries + 1) * 4.
            for (; skip > 0; ) skip -= inData.skipBytes(skip);

            inData.readFully(idxBuf.getBuffer(), 0, idxBuf.cacheSize);

            // curDataIdx is kept in explanation-space terms: explanation address 0 is file byte
            // (numEntries + 1) * 4, so the stream now sits at the address window's end minus that
            // amount.
            curDataIdx = idxBuf.getOverallOffset() + idxBuf.cacheSize - (numEntries + 1) * 4;

            idxBuf.curDict = this;

            // Skips from the current stream position to the start of the explanation window before
            // reading it.
            for (skip = expBuf.getOverallOffset() - curDataIdx; skip > 0; )
                skip -= inData.skipBytes(skip);

            inData.readFully(expBuf.getBuffer(), 0, cacheSize);
            curDataIdx = expBuf.getOverallOffset() + cacheSize;

            inData.close();

            inData = null;
        } catch (IOException e) {
            System.out.println("IOE while loading, " + "wordIdx=" + idx + ", bufIdx="
                    + bufIdx + ", addr=" + addr + ", length=" + length);
            // The buffers were moved but not filled, so they belong to no one.
            expBuffers[bufIdx].curDict = null;
            idxBuffers[bufIdx].curDict = null;
            throw e;
        }
    }

    protected int getWordModifiedIdx(String word) throws IOException {
        return getWordModifiedIdx(word, false);
    }

    /**
     * A user dictionary word, matched ignoring case and scanning from the last user entry, wins
     * over the database. Its stored index is returned without a trie search, so closestMatch keeps
     * its previous value.
     */
    protected int getWordModifiedIdx(String word, boolean exactMatch) throws IOException {
        if (enableRecords && recordManagersInited) {
            for (int i = userDict.size() - 1; i >= 0; i--)
            if (word.equalsIgnoreCase(userDict.getWord(i))) return userDict.getDbIndex(i);
        }
        return getWordIdx(word, exactMatch);
    }

    /**
     * Returns the closest match recorded by the last trie search, or 0 right after
     * setEnableAugmentedSearch.
     */
    protected int getWordModifiedIdxClosestMatch() {
        return closestMatch;
    }

    /**
     * Reopens the index input at idxSkip, using random access when the database offers it.
     * Afterwards trie location 0 is the stream position, hence lastLocation 0.
     */
    private void openIndexInput() throws IOException {
        if (inIdx != null) {
            inIdx.close();
            inIdx = null;
        }
        if (inIdxRand != null) {
            inIdxRand.close();
            inIdxRand = null;
        }

        useRand = database.supportRandomAccessFile();
        if (useRand) {
            inIdxRand = database.openRandomAccessFile(0);
            inIdxRand.seek(idxSkip);
        } else {
            inIdx = database.openBufferedDataInput(0);
            inIdx.skip(idxSkip);
        }

        debugIndexFileLoad++;
        debugFileAccessCount++;
        lastLocation = 0;
    }

    /**
     * A null or empty word maps to entry 0 without a search. Otherwise the word is lower-cased,
     * encoded with the dictionary's encoding and matched byte by byte in the trie from location 0.
     */
    private int getWordIdx(String word, boolean exactMatch) throws IOException {
        if (word == null || word.length() == 0)
            return 0;

        byte[] string = word.toLowerCase().getBytes(encoding);
        numByteMatches = 0;
        iteraction = 0;
        int result = search(0, string, 0, string.length, exactMatch);
        lastExpIdx = result;
        lastExp = null; //search result has been cleaned

        // numByteMatches counts the edges matched along the path, so exact mode also needs every
        // byte of the word to have matched one.
        if (exactMatch && numByteMatches != string.length) return -1;
        return result;
    }

    /**
     * Descends one trie level per target byte. A node is either a 1-byte -1 (no word ends here) or
     * a 3-byte word index, then a 1-byte child count, then 4-byte child entries. A matching child
     * leads to a recursive call on the rest of the target. Without a match, exact mode gives -1,
     * and otherwise the result is this node's word or the first word below it.
     */
    private int search(int curLocation, byte[] target, int offset, int length, boolean exactMatch) throws IOException {
        // The result object is shared, so its buffer and offset are copied to locals before later
        // calls overwrite it.
        LoadIdxFileResult lifr = checkAndLoadIdxFile(curLocation);
        int offset0 = lifr.offset;
        byte[] data = lifr.buffer;

        // a node starts with -1 or a 3 byte word index, followed by the number of child nodes
        int wordIdx = data[offset0++];

        if (wordIdx != -1) {
            // The first byte is sign-extended, so only 0xFF reads as -1. Any other value is the
            // high byte of a 3-byte big-endian index; bytes 01 02 03 give 66051.
            wordIdx = ((wordIdx & 0xFF) << 16) | ((data[offset0++] & 0xFF) << 8) | (data[offset0++] & 0xFF);
        }

        int numChildNodes = data[offset0++] & 0xFF;
        int headOffset = offset0;

        byte targetByte = target[offset];

        // each child entry is 4 bytes: the byte value and a 3 byte offset to the child node
        int i = 0;
        while (i < numChildNodes) {
            // Children are scanned in order, and the first one whose byte equals the target byte
            // is taken.
            if (data[offset0] == targetByte) {
                numByteMatches++;
                // The child offset counts from the end of the child table: at location 100 with a
                // 3-byte index, 5 children and offset 12, the child is at 100 + 4 + 20 + 12 = 136.
                int childMetaInformation =
                        ((data[offset0 + 1] & 0xFF) << 16)
                                | ((data[offset0 + 2] & 0xFF) << 8)
                                | (data[offset0 + 3] & 0xFF);

                // startLocation = location + headSize + n * 4 + childMetaInformation
                int startLocation = curLocation + headOffset - lifr.offset + (numChildNodes << 2) +
                        childMetaInformation;

                // On the target's last byte the child node decides. If it holds a word index, that
                // index is the result. If it holds -1, the first word below it becomes
                // closestMatch, which is returned unless exactMatch asks for -1.
                if (length == 1) {
                    lifr = checkAndLoadIdxFile(startLocation);
                    int next = lifr.buffer[lifr.offset];

                    if (next == -1) {
                        closestMatch = translateIdx(searchClosestMatch(startLocation));
                        wordIdx = exactMatch ? -1 : closestMatch;
                    } else {
                        closestMatch = translateIdx((next << 16)
                                | ((lifr.buffer[lifr.offset + 1] & 0xFF) << 8)
                                | (lifr.buffer[lifr.offset + 2] & 0xFF));
                        wordIdx = closestMatch;
                    }
                } else {
                    wordIdx = search(startLocation, target, offset + 1, length - 1, exactMatch);
                }
                return wordIdx;
            }
            offset0 += 4;
            i++;
        }

        // no matching child, find the closest entry
        if (exactMatch) return -1;

        // With no matching edge, a node without a word resolves to the first word below it;
        // otherwise the node's own word is both the result and closestMatch.
        if (wordIdx == -1) {
            lifr = checkAndLoadIdxFile(curLocation);
            closestMatch = translateIdx(searchClosestMatch(curLocation));
            wordIdx = closestMatch;
        } else {
            closestMatch = wordIdx;
        }
        return wordIdx;
    }

    /**
     * Appends byte i as two hex digits and a space. Single digits get a leading 0, and a negative
     * byte's eight-digit hex form is cut to its last two digits. The buffer's last byte is never
     * printed.
     */
    private void debug(int i, byte[] buffer, StringBuilder sb) {
        if (i < buffer.length - 1) {
            String hexString = Integer.toHexString(buffer[i]);
            if (hexString.length() == 1) sb.append("0");
            else if (hexString.length() > 2) hexString = hexString.substring(hexString.length() - 2);
            sb.append(hexString);
            sb.append(' ');
        }
    }

    private int curDataIdx; //current position of inData

    // private cache of 16 index file blocks of 2KB each
    private final byte[][] IDX_BUFFERS = new byte[DictConfig.NUM_IDX_BUFFER][DictConfig.IDX_BUFFER_SIZE];
    /**
     * Last-use stamp for each block slot, compared to find the least recently used one.
     */
    private final int[] IDX_BUFFERS_COUNT = new int[DictConfig.NUM_IDX_BUFFER];
    /**
     * Index location, relative to idxSkip, at which each slot's block starts; -1 marks an empty
     * slot.
     */
    private final int[] IDX_BUFFERS_LOCATION = new int[DictConfig.NUM_IDX_BUFFER];

    private DataInputStream inIdx;
    private RandomAccessFile inIdxRand;
    private boolean useRand;
    private long idxFileSize;
    private DataInputStream inData;

    /**
     * Position of the sequential index stream relative to idxSkip, used by checkAndLoadIdxFile to
     * skip forward or to reopen.
     */
    private int lastLocation;
    /**
     * End of the last explanation, read from the data file's first int. It bounds explanation
     * windows and gives the last entry's length.
     */
    private int lastEntryEnd;

    private Context ctx;
    private Database database;
    private int bufferSize;
    /**
     * Number of header bytes before trie location 0; it is 0 only while the header is being read.
     */
    private int idxSkip;
    private int lastDataAddr;
    int control;
    boolean compressedEntry;
    boolean compressedIndex;
    private boolean extended;
    int compressionMethod;
    private String encoding;

    boolean spaceBreak;
    private int numEntries;
    private int listLength;
    int selected;

    /**
     * First modified index of the list window returned by getWindowStrings.
     */
    private int listStart;

    // the search results
    private int closestMatch, numByteMatches;
    int iteraction;

    // the augmented search...
    private boolean enableAugmentedSearch;
    private AugmentedSearch as;

    // record managers
    private boolean enableRecords;
    private DefaultRecordManager history, bookmarks, userDict;
    boolean recordManagersInited;
    int historyPos;

    // the last explanation result
    private Explanation lastExp;
    private int lastExpIdx;

    boolean debugLocationZeroLoaded;

    private boolean notInited;

    /**
     * Records the window and reads its first and last words so checkAndLoadBuffer has them
     * buffered; I/O errors here are ignored.
     */
    public void setListWindow(int i, int defNumItems) {
        listStart = i;
        listLength = defNumItems;
        try {
            getWordAtModifiedIdx(i);
            getWordAtModifiedIdx(i + defNumItems - 1);
        } catch (IOException e) {
        }
    }

    public String getWordAtIdx(int i) throws IOException {
        if (notInited) throw new IllegalStateException("DictionaryCore not inited");
        return getWordAtModifiedIdx(i);
    }

    /**
     * Adds the encoded length to the statistics, then uses the augmented search when it is enabled
     * and set. Otherwise it runs an inexact trie search, whose miss yields the closest entry.
     */
    public int search(String text) throws IOException {
        if (notInited) throw new IllegalStateException("DictionaryCore not inited");

        debugWordWidth += text.getBytes(encoding).length;

        int result;
        if (enableAugmentedSearch && as != null) result = as.find(text);
        else result = getWordIdx(text, false);
        debugSearchCount++;

        return result;
    }

    /**
     * Returns -1 unless every byte of s matched a trie edge down to a node that holds a word.
     */
    public int searchExactMatch(String s) throws IOException {
        if (notInited) throw new IllegalStateException("DictionaryCore not inited");
        return getWordIdx(s, true);
    }

    /**
     * Reads listLength words starting at listStart; an entry whose read fails is left null.
     */
    public String[] getWindowStrings() {
        String[] exps = new String[listLength];
        int end = listStart + listLength;
        for (int i = listStart; i < end; i++)
            try {
                exps[i - listStart] = getWordAtModifiedIdx(i);
            } catch (IOException e) {
            }
        return exps;
    }

    protected String getWordAtModifiedIdx(int idx) throws IOException {
        return getWordAtIdxInternal(idx);
    }

    /**
     * Reads only the word at the start of entry idx from the shared explanation buffer, without
     * building an Explanation.
     */
    protected String getWordAtIdxInternal(int idx) throws IOException {
        int[] checkResult = checkAndLoadBuffer(idx);
        return Explanation.getWord(expBuffers[checkResult[CHECK_RESULT_BUFFER_ID]].openDataInputStream(checkResult[CHECK_RESULT_ADDR]), encoding);
    }

    public int getEntryCountAtIdx(int idx) throws IOException {
        int[] checkResult = checkAndLoadBuffer(idx);
        return Explanation.getEntryCount(expBuffers[checkResult[CHECK_RESULT_BUFFER_ID]].openDataInputStream(checkResult[CHECK_RESULT_ADDR]), encoding);
    }

    /**
     * Closes the record managers, both index inputs and the data input. If anything throws, the
     * data input is still closed and the error is dropped.
     */
    public void close() {
        try {
            closeRecordManagers();

            if (inIdx != null) {
                inIdx.close();
                inIdx = null;
                lastLocation = 0;
            }
            if (inIdxRand != null) {
                inIdxRand.close();
                inIdxRand = null;
                lastLocation = 0;
            }
            if (inData != null) {
                inData.close();
                inData = null;
                curDataIdx = 0;
            }
        } catch (Throwable t) {
            curDataIdx = 0;
            if (inData != null) {
                try {
                    inData.close();
                } catch (IOException e) {
                }
                inData = null;
            }
        }
    }

    public int getNumWords() {
        return numEntries;
    }

    public int getListStart() {
        return listStart;
    }

    public int getListLength() {
        return listLength;
    }

    public int getTotalBufferSize() {
        if (notInited) throw new IllegalStateException("DictionaryCore not inited");
        return getSharedBufferSize() + getPrivateBufferSize();
    }

    /**
     * Sums every static address and explanation buffer. These are shared by all instances, so each
     * instance reports the same figure.
     */
    public int getSharedBufferSize() {
        if (notInited) throw new IllegalStateException("DictionaryCore not inited");
        int size = 0;
        if (idxBuffers[0] != null)
            for (int i = 0; i < idxBuffers.length; i++)
                size += idxBuffers[i].size();

        if (expBuffers[0] != null)
            for (int i = 0; i < expBuffers.length; i++)
                size += expBuffers[i].size();
        return size;
    }

    /**
     * Counts only this instance's trie block cache.
     */
    public int getPrivateBufferSize() {
        if (notInited) throw new IllegalStateException("DictionaryCore not inited");
        int size = 0;
        for (int i = 0; i < DictConfig.NUM_IDX_BUFFER; i++) {
            size += IDX_BUFFERS[i].length;
        }
        return size;
    }

    /**
     * Links both ways by calling setDictionary, so a null argument throws NullPointerException.
     */
    public void setAugmentedSearch(AugmentedSearch augs) {
        as = augs;
        as.setDictionary(this);
    }

    public AugmentedSearch getAugmentedSearch() {
        return as;
    }

    /**
     * closestMatch is reset so a value left by the other search mode is not reported.
     */
    public void setEnableAugmentedSearch(boolean enable) {
        enableAugmentedSearch = enable;
        closestMatch = 0;
    }

    public boolean isEnableAugmentedSearch() {
        return enableAugmentedSearch;
    }

    /**
     * Keeps history and bookmark indices in step with user dictionary changes; calls from other
     * managers are ignored. op 0 adds 1 to, and op 1 subtracts 1 from, every stored index at or
     * after place. op 2 walks the first place user entries and, for each one, subtracts 1 from
     * every history and bookmark index at or after that entry's index.
     */
    public void recordManagerChanged(RecordManager dm, int op, int place) {
        if (dm == userDict) {
            // If the window reaches the end of the word list, it is pulled back to end at
            // getNumWords(), and selected moves to its start.
            if (listStart + listLength >= getNumWords()) selected = listStart = getNumWords() - listLength;
            int mod = -1;
            switch (op) {
                case 0:
                    mod = 1;
                    break;
                case 1:
                    break;
                case 2: {
                    int udMax = place, max = history.size();
                    for (int i = 0; i < udMax; i++)
                        for (int j = 0; j < max; j++)
                            if (history.getDbIndex(j) >= userDict.getDbIndex(i)) {
                                history.incIndex(j, -1);
                                history.setModified(true);
                            }

                    max = bookmarks.size();
                    for (int i = 0; i < udMax; i++)
                        for (int j = 0; j < max; j++)
                            if (bookmarks.getDbIndex(j) >= userDict.getDbIndex(i)) {
                                bookmarks.incIndex(j, -1);
                                bookmarks.setModified(true);
                            }
                    return;
                }
                default:
                    return;
            }
            int max = history.size();
            for (int i = 0; i < max; i++)
                if (history.getDbIndex(i) >= place) {
                    history.incIndex(i, mod);
                    history.setModified(true);
                }

            max = bookmarks.size();
            for (int i = 0; i < max; i++)
                if (bookmarks.getDbIndex(i) >= place) {
                    bookmarks.incIndex(i, mod);
                    bookmarks.setModified(true);
                }
        }
    }

    /**
     * Each record accessor throws IllegalStateException when records are off or the managers are
     * not set up.
     */
    public DefaultRecordManager getHistories() {
        if (!enableRecords || !recordManagersInited)
            throw new IllegalStateException();
        return history;
    }

    public DefaultRecordManager getBookmarks() {
        if (!enableRecords || !recordManagersInited)
            throw new IllegalStateException();
        return bookmarks;
    }

    public DefaultRecordManager getUserDict() {
        if (!enableRecords || !recordManagersInited)
            throw new IllegalStateException();
        return userDict;
    }

    // usage counter for the index block cache
    int lastUsed;

    /**
     * Throws when no explanation is cached, including right after a trie search, which clears the
     * cache.
     */
    public Explanation getLastExplanation() {
        if (lastExp == null) throw new IllegalStateException();
        return lastExp;
    }

    /**
     * Copies the entry's raw bytes out of the shared buffer; an I/O error becomes an
     * IllegalStateException.
     */
    public byte[] getExplanationDataAtIdx(int idx) {
        try {
            int[] checkResult = checkAndLoadBuffer(idx);
            System.out.println("getExplanationDataAtIdx:" + checkResult[CHECK_RESULT_ADDR] + ", " + checkResult[CHECK_RESULT_BUFFER_ID] + ", " + checkResult[CHECK_RESULT_LENGTH]);
            return expBuffers[checkResult[CHECK_RESULT_BUFFER_ID]].copySubBuffer(checkResult[CHECK_RESULT_ADDR], checkResult[CHECK_RESULT_LENGTH]);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException();
        }
    }

    public String getLastWord() {
        return lastExp.word;
    }

    public int getLastRecordIdx() {
        return lastExpIdx;
    }

    /**
     * JZLib wins if both bits are set; -1 is returned when neither is.
     */
    public int getCompressionMethod() {
        return (compressionMethod & DBControls.CONTROL_FLAG_COMPRESS_METHOD_JZLIB) != 0 ? DBControls.CONTROL_FLAG_COMPRESS_METHOD_JZLIB
                : (compressionMethod & DBControls.CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ) != 0 ? DBControls.CONTROL_FLAG_COMPRESS_METHOD_QUICKLZ : -1;
    }

    public Database getDatabase() {
        return database;
    }

    public Context getContext() {
        return ctx;
    }

    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    public boolean recordManagersInited() {
        return recordManagersInited;
    }

    public boolean isExtended() {
        return extended;
    }

    /**
     * Reply of checkAndLoadIdxFile: the cached block and the offset of the requested node within
     * it.
     */
    private static class LoadIdxFileResult {
        int offset;
        byte[] buffer;
    }

    /**
     * Static pool shared by all instances. idxBuffers[i] holds the slice of the address table that
     * matches the explanation window in expBuffers[i]. Each buffer's curDict names the instance
     * whose data it holds, or is null.
     */
    private static final Buffer[] idxBuffers = new Buffer[DictConfig.NUM_EXP_BUFFER];
    private static final Buffer[] expBuffers = new Buffer[DictConfig.NUM_EXP_BUFFER];
    /**
     * A single object for all callers; each checkAndLoadIdxFile call overwrites it.
     */
    private static final LoadIdxFileResult loadIdxFileResult = new LoadIdxFileResult();

    /**
     * Returns a cached index block holding the whole node at location, loading it into the least recently used
     * slot if needed.
     */
    private LoadIdxFileResult checkAndLoadIdxFile(int location) throws IOException {
        // The starting value 0 means that location 0, which skips the scan, lands in slot 0
        // whenever it has to be loaded.
        int oldestUsed = 0;
        int lastUsedCount = Integer.MAX_VALUE;

        // A cached block must reach past location + 4, so the header and count byte can be read
        // before the node size is checked.
        int minMaxLocation = location + 4;
        if (location != 0) for (int i = 1; i < DictConfig.NUM_IDX_BUFFER; i++) {
            int max = IDX_BUFFERS_LOCATION[i] + DictConfig.IDX_BUFFER_SIZE;
            if (IDX_BUFFERS_LOCATION[i] != -1) {
                if (IDX_BUFFERS_LOCATION[i] <= location && max > minMaxLocation) {
                    int startIdx = location - IDX_BUFFERS_LOCATION[i];
                    byte[] buffer = IDX_BUFFERS[i];

                    // Example: location 5000 in a 2048-byte block starting at 4096 (end 6144),
                    // with a 3-byte header and 10 children, ends at 40 + 5000 + 3 + 1 = 5044,
                    // which is a hit.
                    int headerSize = buffer[startIdx] == -1 ? 1 : 3;

                    // the node including its child entries must fit in the cached block
                    int nodeEnd = ((buffer[startIdx + headerSize] & 0xFF) << 2) + location + headerSize + 1;
                    if (nodeEnd < max) {
                        IDX_BUFFERS_COUNT[i] = lastUsed++;
                        loadIdxFileResult.offset = startIdx;
                        loadIdxFileResult.buffer = IDX_BUFFERS[i];
                        return loadIdxFileResult;
                    }
                }
            }
            // Slots that miss, including ones that hold the location but cut the node short, take
            // part in the least recently used choice.
            if (IDX_BUFFERS_COUNT[i] < lastUsedCount) {
                lastUsedCount = IDX_BUFFERS_COUNT[i];
                oldestUsed = i;
            }
        } else if (IDX_BUFFERS_LOCATION[0] == 0){
            loadIdxFileResult.offset = 0;
            loadIdxFileResult.buffer = IDX_BUFFERS[0];
            return loadIdxFileResult;
        }

        // Random access seeks straight to the block. The sequential stream can only move forward,
        // so a location behind lastLocation reopens the input at location 0 and skips from there.
        if (useRand) inIdxRand.seek(idxSkip + location);
        else {
            int skip;
            if (lastLocation > location) {
                openIndexInput();
                skip = location;
            } else {
                skip = location - lastLocation;
            }
            while (skip > 0) {
                skip -= inIdx.skip(skip);
            }
        }

        // The chosen slot is stamped as the most recent and its location recorded before the block
        // is read into it.
        IDX_BUFFERS_COUNT[oldestUsed] = lastUsed++;
        IDX_BUFFERS_LOCATION[oldestUsed] = location;
        byte[] buffer = IDX_BUFFERS[oldestUsed];
        // The header is read first, so the block keeps the node layout from offset 0; the rest of
        // the block is filled after it.
        byte b = useRand ? inIdxRand.readByte() : inIdx.readByte();

        buffer[0] = b;
        int headerSize = 1;
        if (b != -1) {
            buffer[1] = useRand ? inIdxRand.readByte() : inIdx.readByte();
            buffer[2] = useRand ? inIdxRand.readByte() : inIdx.readByte();
            headerSize = 3;
        }

        if (useRand) {
            // Random access reads are cut at the file size, so the tail of a block that reaches
            // past the end keeps its previous bytes.
            int skip = DictConfig.IDX_BUFFER_SIZE - headerSize;
            long fpointer = inIdxRand.getFilePointer();
            if (skip + fpointer > idxFileSize)
                skip = (int) (idxFileSize - fpointer);
            inIdxRand.readFully(buffer, headerSize, skip);
        } else {
            // A sequential read is repeated until the block is full or the file ends.
            for (int n = headerSize, read; n < DictConfig.IDX_BUFFER_SIZE && (read = inIdx.read(buffer, n, DictConfig.IDX_BUFFER_SIZE - n)) > 0; )
                n += read;
        }

        // Records the sequential position as the end of the block just read.
        lastLocation = location + DictConfig.IDX_BUFFER_SIZE;

        loadIdxFileResult.offset = 0;
        loadIdxFileResult.buffer = buffer;
        return loadIdxFileResult;
    }

    /**
     * Returns its argument unchanged.
     */
    private int translateIdx(int wordIdx) {
        return wordIdx;
    }

    /**
     * Descends through the first child of each node starting at location until a node holding a word index is
     * found, and returns that index as the closest match.
     */
    private int searchClosestMatch(int location) throws IOException {
        int idx;
        LoadIdxFileResult lifr = checkAndLoadIdxFile(location);
        // In a node without a word the count is at offset 1 and the first child entry at offsets 2
        // to 5. The first child is therefore at location + offset + 2 + count * 4; location 200
        // with 3 children and offset 8 leads to 222.
        idx = lifr.buffer[lifr.offset];
        if (idx != -1) {
            closestMatch = translateIdx(((idx << 16)
                    | ((lifr.buffer[lifr.offset + 1] & 0xFF) << 8)
                    | (lifr.buffer[lifr.offset + 2] & 0xFF)));
            return closestMatch;
        } else return searchClosestMatch(location + ((((lifr.buffer[lifr.offset + 3] & 0xFF) << 16)
                | ((lifr.buffer[lifr.offset + 4] & 0xFF) << 8)
                | (lifr.buffer[lifr.offset + 5] & 0xFF)) + 2
                + ((lifr.buffer[lifr.offset + 1] & 0xFF) << 2)));
    }
}
