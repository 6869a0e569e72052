/*
 * Holds the dictionary cores and their databases, here one English–Chinese pair in slot 0, and
 * routes lookups to the current slot. setup must run first: it configures the shared
 * DatabaseFactory for the chosen storage location and opens the database. init then builds a
 * DictionaryCore over that database, replacing any earlier one. Words, entries and explanations
 * all come from d[curDict], and IO failures are logged and rethrown as IllegalStateException.
 */
package com.alrono.dictionary.wnfree;

import android.content.Context;
import android.util.Log;

import com.alrono.config.DatabaseFactory;
import com.alrono.dictionary.core.DictionaryCore;
import com.alrono.dictionary.core.EnglishGrammaMatch;
import com.alrono.dictionary.core.Explanation;
import com.alrono.dictionary.db.DBChooser;
import com.alrono.dictionary.db.Database;

import java.io.IOException;

public class DictionaryDatabases {
	private DBChooser chooser;

	/**
	 * Parallel arrays: d[i] is built over db[i], so their lengths must match, since resourceExists
	 * walks db using d.length.
	 */
	private final DictionaryCore d[] = new DictionaryCore[1];
	private final Database db[] = new Database[1];
	private int curDict;
	private int curIdx;
	
	public void setup(Context ctx, DBChooser chooser, int configType) {
		this.chooser = chooser;
		DatabaseFactory.setDBChooser(chooser);
		DatabaseFactory.setConfigType(configType);
		
		switch(configType)
		{
			case DatabaseFactory.CONFIG_TYPE_SDCARD:
			{
				DatabaseFactory.setUpFileSysDir("dict.db");
			}	
			break;
			case DatabaseFactory.CONFIG_TYPE_APP_DATAFILE:
			{
				DatabaseFactory.setUpFileSysDir(null);
				DatabaseFactory.setUpFileSysContext(ctx);
			}	
			break;
			case DatabaseFactory.CONFIG_TYPE_RANDOM_SYSTEM_DIR:
			{
				DatabaseFactory.setUpFileSysDir("/system/lib");
			}	
			break;
		}
		
		// The context is set for every config type, including those the switch does not handle.
		DatabaseFactory.setUpFileSysContext(ctx);
		db[0] = DatabaseFactory.getInstance(chooser.getDatabaseName(Database.DB_CATEGORY_EN_CH), Database.DB_CATEGORY_EN_CH);
	}
	
	public boolean init(Context ctx, Dictionary dict) {
		boolean success = true;
		
		// Closing the old core first lets init run again without leaving an earlier core open.
		release();
		
		d[0] = new DictionaryCore();  
		success = d[0].init(ctx, db[0], true);
		if (!success)
			throw new IllegalStateException("Init Failed");
		
		d[0].setAugmentedSearch(new EnglishGrammaMatch());
		d[0].setEnableAugmentedSearch(true);
		
		if (!success)
			return false;
		
		// Record managers need a Dictionary; with a null dict, only the core is initialised.
		if (dict != null)
			initRecordManagersIfNeeded(ctx);
		
		Log.i("DictionaryDatabases", "init(" + ctx + ", " + dict + "):end");
		return true;
	}
	
	public void release() {
		for (int i = 0; i < d.length; i++) {
			if (d[i] != null) {
				d[i].close();
				d[i] = null;
			}
		}
		
		DictionaryCore.clear();
	}
	
	int size() {
		return d.length;
	}
	
	public boolean setCurrentDict(int id) {
		// Any id is accepted and true is always returned; callers must keep it within 0 to
		// size()-1, because every lookup indexes d with it.
		curDict = id;
		return true;
	}
	
	public int getCurDictID() {
		return curDict;
	}

	public DictionaryCore getCurDict() {
		return d[curDict];
	}
	
	public DictionaryCore getDict(int id) {
		return d[id];
	}

	int getWordCount() {
		return d[curDict].getNumWords();
	}
	
	public int find(String key) {
		try {
			if (d[curDict] == null)
				throw new IllegalStateException("DictionaryDatabases is not initialized, curDict=" + curDict);
			return d[curDict].search(key);
		} catch(IOException e) {
			Log.e("Alrono", "IOE while searching for keyword:" + key);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	public String getEntry(int idx) {
		try {
			// Returns a placeholder instead of throwing when the current core is not initialised.
			return (d == null || d[curDict] == null) ? "DB NOT INITED" : d[curDict].getWordAtIdx(idx);
		} catch(IOException e) {
			Log.e("Alrono", "IOE while searching for entry:" + idx);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	boolean setEntry(int idx) {
		try {
			curIdx = idx;
			// The explanation is fetched and discarded; an IOException here still becomes an
			// IllegalStateException.
			d[curDict].getExplanationAtModifiedIdx(idx);
		} catch(IOException e) {
			Log.e("Alrono", "IOE while searching for entry:" + idx);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		return true;
	}
	
	Explanation getExplanation(int idx) {
		try {
			return d[curDict].getExplanationAtModifiedIdx(idx);
		} catch(IOException e) {
			Log.e("Alrono", "IOE while searching for explanation:" + idx);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	public boolean resourceExists() {
		boolean rtn = true;
		for (int i = 0; i < d.length; i++) {
			if (db[i].resourceExists() == false) {
				rtn = false;
				break;
			}
		}
		return rtn;
	}

	public boolean inited() {
		return d[0] != null;
	}

	public void initRecordManagersIfNeeded(Context ctx) {
		// Returns early when nothing is initialised or when slot 0 reports its record managers
		// ready; slot 0 stands for all slots.
		if (d[0] == null || d[0].recordManagersInited()) {
			return;
		}
		for (int i = 0; i < d.length; i++) {
			d[i].initRecordManagersIfNeeded(ctx);
		}
	}
	
	public void setEnableAugmentedSearch(boolean set) {
		for (int i = 0; i < d.length; i++) {
			d[i].setEnableAugmentedSearch(set);
		}
	}
}
