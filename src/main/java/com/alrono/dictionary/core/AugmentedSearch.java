/*
 * Resolves a word to a dictionary index in three stages: a lookup with getWordModifiedIdx(word,
 * true), then a lookup with false whose result is kept as the closest match, then, unless isAbbr
 * is true or the word is shorter than getMinLength, each registered process in registration order
 * through checkProcess. Subclasses register process ids in registerProcesses, which the
 * constructor calls, and decide what each id does in checkProcess.
 */
package com.alrono.dictionary.core;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AugmentedSearch {

    protected DictionaryCore dictionary;
    protected final ArrayList<Integer> processList = new ArrayList<Integer>();
    protected int[] processes;
    protected static final StringBuilder sb = new StringBuilder(64);

    /**
     * Stops at the first ASCII capital or dot, so "etc." and "NASA" give true and "word" gives
     * false.
     */
    static boolean isAbbr(String word) {
        boolean noCapsOrDots = true;
        for (int j = 0, length = word.length(); noCapsOrDots && j < length; j++) {
            char c = word.charAt(j);
            if (c >= 'A' && c <= 'Z' || c == '.')
                noCapsOrDots = false;
        }
        return !noCapsOrDots;
    }

    /**
     * registerProcesses runs here, before any subclass field initializers have executed.
     */
    public AugmentedSearch() {
        registerProcesses();
    }

    protected void setDictionary(DictionaryCore dict) {
        dictionary = dict;
    }

    protected DictionaryCore getDictionary() {
        return dictionary;
    }

    public int find(String word) {
        int closestFind = -1;
        int idx;
        try {
            idx = dictionary.getWordModifiedIdx(word, true);

            if (idx >= 0)
                return idx; // found word

            // word can't be found, search for similar 'words'
            closestFind = dictionary.getWordModifiedIdx(word, false);

            if (!isAbbr(word) && word.length() >= getMinLength()) {

                // The list is copied into an array only when needed; registerProcess sets the
                // array to null so newly added ids are picked up on the next call.
                if (processes == null) {
                    processes = new int[processList.size()];
                    for (int i = 0; i < processes.length; i++) {
                        processes[i] = processList.get(i);
                    }
                }

                for (int i = 0, max = processes.length; i < max; i++) {
                    idx = checkProcess(word, processes[i]);
                    if (idx >= 0)
                        return idx;
                }

            }

        } catch (IOException e) {
            // On an IO failure the closest match found so far, possibly -1, is returned.
            e.printStackTrace();
        }
        return closestFind; // return closest match
    }

    public void registerProcess(int process) {
        processList.add(process);
        processes = null;
    }

    public abstract void registerProcesses();

    public abstract int getMinLength();

    public abstract int checkProcess(String word, int process) throws IOException;
}
