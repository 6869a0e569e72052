/*
 * Adds to RecordManager the choice of a current member, registration of members under an alias,
 * and a per-word lookup of a member's id.
 */
package com.alrono.dictionary.core;

public interface CompoundRecordManager extends RecordManager {

    String getLastWord();

    void setCurrentDict(String curDict);

    void setCurrentDict(int curDict);

    void addRecordManager(RecordManager rm, String idAlias);

    void addRecordManager(RecordManager rm, int idAlias);

    int getDictIdAtIdx(String entry);

    boolean remove(String entry);
}
