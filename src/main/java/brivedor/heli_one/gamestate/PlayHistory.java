/*
 * Keeps per-level, per-difficulty win and loss counts in memory and mirrors them into the shared
 * preferences. readAllPlayResults must run once first: it builds the map from stored strings for
 * every level of every level config and every difficulty. Until it has run, getHistoryInfo and
 * addPlayResult throw. Each record is stored as a wins_loses string under a key built by getKey,
 * and addPlayResult also bumps a total play counter; both writes are only staged in the shared
 * editor and are not committed by these methods.
 */
package brivedor.heli_one.gamestate;

import brivedor.heli_one.app.MainActivityBase;
import brivedor.heli_one.app.dialogs.LevelConfigMenu;
import brivedor.heli_one.gamestate.app.LevelConfigBase;
import brivedor.util.Logger;

import java.util.TreeMap;

public class PlayHistory
{
	public enum PlayResult
	{
		WIN, LOSE
	}
	
	/**
	 * Win and loss tallies for one level and difficulty, parsed from and written back to the
	 * wins_loses string form.
	 */
	public class HistoryInfo
	{
		public static final String INVALID_STR = "?";
		
		public int numWins_ = 0;
		public int numLoses_ = 0;
		
		public HistoryInfo()
		{
			
		}
		
		public HistoryInfo(PlayResult playResult)
		{
			applyResult(playResult);
		}
		
		public HistoryInfo(String text)
		{
			// This is the default passed to getString when the key is absent, and it maps to zero
			// wins and zero losses.
			if (text.equals(INVALID_STR)) // default
			{
				numWins_ = 0;
				numLoses_ = 0;
			}
			else // "0_0"
			{
				// For example "3_1" gives 3 wins and 1 loss; text without an underscore or with
				// non-numeric parts throws from the array index or Integer.parseInt.
				String[] str = text.split("_");
				numWins_ = Integer.parseInt(str[0]);
				numLoses_ = Integer.parseInt(str[1]);
			}
		}
		
		public String toString()
		{
			return "" + numWins_ + "_" + numLoses_;
		}
		
		public void applyResult(PlayResult playResult)
		{
			// A null result matches neither branch and reaches the exception.
			if (playResult == PlayResult.WIN)
			{
				numWins_++;
			}
			else if (playResult == PlayResult.LOSE)
			{
				numLoses_++;
			}
			else
			{
				throw new RuntimeException();
			}
		}
	}
	
	/**
	 * A TreeMap keeps entries sorted by the key strings.
	 */
	private class HistoryInfoMap extends TreeMap<String, HistoryInfo>
	{
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Stays null until readAllPlayResults fills it, and that method refuses to run a second time.
	 */
	private HistoryInfoMap historyInfoMap_ = null; 
	
	public void readAllPlayResults()
	{
		// Without preferences the map is left null, so later getHistoryInfo calls throw.
		if (MainActivityBase.sharedPreferences_ == null)
		{
			return;
		}
		
		if (historyInfoMap_ != null)
		{
			throw new RuntimeException("readAllPlayResults historyInfoMap_ is not null");
		}
		
		historyInfoMap_ = new HistoryInfoMap();
		
		boolean prefChanged = false;
		
		for (int buttonResIdIndex = 0; buttonResIdIndex < LevelConfigBase.levelConfigButtonResIdArray_.length; buttonResIdIndex++) // for all LevelConfig types
		{
			int buttonResId = LevelConfigBase.levelConfigButtonResIdArray_[buttonResIdIndex];
			LevelConfigBase.ItemList levelConfigItemList = LevelConfigBase.getLevelConfigObj(buttonResId).getItems();
			
			Logger.logInfo("PlayHistory reading play results for " + levelConfigItemList.size() + " levels and " + LevelConfigMenu.LevelDifficulty.values().length + " difficulties");
			
			for (int i = 0; i < levelConfigItemList.size(); i++) // for all levels in a level config
			{
				for (int j = 0; j < LevelConfigMenu.LevelDifficulty.values().length; j++) // for all difficulties
				{
					// Difficulty is the position j in LevelDifficulty.values(), so level 2 at
					// difficulty 1 gets a key such as PlayResult_<resId>_2_1.
					String key = getKey(buttonResId, i, j);
					String value;
					try
					{						
						value = MainActivityBase.sharedPreferences_.getString(key, HistoryInfo.INVALID_STR);
					}
					catch (ClassCastException ce)
					{
						// The key holds a non-string value, so it is overwritten with a fresh
						// "0_0" record, and the editor is committed once after all the loops
						// finish.
						Logger.logInfo("  -->  " + ce);
						prefChanged = true;
						HistoryInfo tempInfo = new HistoryInfo();
						value = tempInfo.toString();
						MainActivityBase.sharedPreferencesEditor_.putString(key, value);
					}
					
					HistoryInfo historyInfo = new HistoryInfo(value);
					historyInfoMap_.put(key, historyInfo);
				}
			}
		}
		
		if (prefChanged)
		{
			Logger.logInfo("  -->  start committing history pref");
			MainActivityBase.sharedPreferencesEditor_.commit();
			Logger.logInfo("  -->  finished committing history pref");
		}
	}
	
	public HistoryInfo getHistoryInfo(int mainMenuButtonResId, int levelConfigIndex, int difficulty)
	{
		if (historyInfoMap_ == null)
		{
			throw new RuntimeException("PlayHistory.getHistoryInfo, historyInfoMap_ is null");
		}
		
		String key = getKey(mainMenuButtonResId, levelConfigIndex, difficulty);
		
		// Only keys created by readAllPlayResults exist, so an out-of-range level index or
		// difficulty throws here rather than adding an entry.
		if (!historyInfoMap_.containsKey(key))
		{
			throw new RuntimeException("PlayHistory.getHistoryInfo, historyInfoMap_ has no key " + key);
		}
		else
		{
			return historyInfoMap_.get(key);
		}
	}
	
	public void addPlayResult(int mainMenuButtonResId, int levelConfigIndex, int difficulty, PlayResult playResult)
	{
		HistoryInfo historyInfo = getHistoryInfo(mainMenuButtonResId, levelConfigIndex, difficulty);
		// The map holds this same object, so the in-memory count changes before the preference is
		// staged.
		historyInfo.applyResult(playResult);
		
		Logger.logInfo("PlayHistory addPlayResult, mainMenuButtonResId: " + mainMenuButtonResId + ", configIndex: " + levelConfigIndex + ", difficulty " + difficulty + ", playResult " + playResult + ", new info: " + historyInfo.toString());
		
		MainActivityBase.sharedPreferencesEditor_.putString(getKey(mainMenuButtonResId, levelConfigIndex, difficulty), historyInfo.toString());
		
		// The counter is read from stored preferences, so an increment staged in the editor but
		// not yet committed is not seen by the next call.
		int numTotalPlays = MainActivityBase.sharedPreferences_.getInt("num_total_play", 0) + 1;
		MainActivityBase.sharedPreferencesEditor_.putInt("num_total_play", numTotalPlays);
		
		Logger.logInfo("set NUM_PLAY_PREF to " + numTotalPlays);
	}
	
	private static final String NUM_SHOWED_LORD_PREF_KEY = "num_showed_lord_in_summary";
	
	public void showedLord()
	{
		// Reads the stored count through getNumShowedLord and stages that count plus one; as with
		// the play counter, an uncommitted increment is not visible to the next read.
		MainActivityBase.sharedPreferencesEditor_.putInt(NUM_SHOWED_LORD_PREF_KEY, getNumShowedLord() + 1);
	}
	
	public int getNumShowedLord()
	{
		return MainActivityBase.sharedPreferences_.getInt(NUM_SHOWED_LORD_PREF_KEY, 0);
	}
	
	private String getKey(int mainMenuButtonResId, int levelConfigIndex, int difficulty)
	{
		return "PlayResult_" + mainMenuButtonResId + "_" + levelConfigIndex + "_" + difficulty;
	}
}
