/*
 * Finds the last word across the combined record managers: it gets the manager that holds the
 * final position, then turns that position into an index within that manager.
 */
package com.alrono.dictionary.core;

public class ReverseUnifiedRecordManager extends DefaultCompoundRecordManager
{
    public ReverseUnifiedRecordManager()
    {
        super();
    }
    public String getLastWord()
    {
        RecordManager rmgr;
        
        Object[] obj = getRecordManager( size() - 1 );
        rmgr = (RecordManager)obj[1];
        
        int recIndex = size() - 1 - ((Integer)obj[0]).intValue();
        
        return rmgr.getWord( recIndex );
    }
    
}
