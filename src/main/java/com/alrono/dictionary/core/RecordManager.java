/*
 * Declares the contract for a store of dictionary records, each a word with a definition, reached
 * either by the word or by its position. Besides lookup and removal, it covers a modified flag, a
 * capacity limit, a separate database index for each word that can be set or shifted, sorting, and
 * saving and closing through calls that can throw IOException.
 */
package com.alrono.dictionary.core;

import java.io.IOException;

public interface RecordManager {

	public abstract void setModified(boolean modified);

	public abstract boolean isModified();

	public abstract void removeAll();

	public abstract boolean contains(String word);

	public abstract boolean hasRecords();

	public abstract int size();

	public abstract int getLimit();

	public abstract boolean full();

	public abstract String getWord(int wordIdx);

	public abstract boolean contains(int wordIdx);

	public abstract int getWordIndex(String word);

	public abstract String removeByRecordIdx(int recordIdx);

	public abstract boolean removeByWordIdx(int wordIdx);

	public abstract void add(int index, String word, String def);

	public abstract void setIndex(int wordIdx, int dbIndex);

	public abstract int getDbIndex(int wordIdx);

	public abstract int getDbIndex(String word);

	public abstract String getWordLc(int wordIdx);

	public abstract void sort();

	public abstract void save() throws IOException;

	public abstract void close() throws IOException;

	public abstract void incIndex(int wordIdx, int displacement);

}
