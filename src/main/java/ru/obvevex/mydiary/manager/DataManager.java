/*
 * A process-wide cache front end, created on first use, that saves and returns server results by
 * data type and a hashed key. Each get/add pair builds the same key from its inputs, so a result
 * saved by add is found by the matching get. Keys for meeting, final, progress and score data come
 * from the current child's name and, except for meeting, the selected date in UserInfoManager.
 * Each cache call is wrapped so that a failure is logged and becomes a null result or an ignored
 * add, never a thrown exception. restructureCache passes a cutoff one day back and clearCache
 * clears everything.
 */
package ru.obvevex.mydiary.manager;

import android.text.format.DateUtils;

import java.util.List;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.Cache;
import ru.obvevex.mydiary.CacheObject;
import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.ResultFinal;
import ru.obvevex.mydiary.api.ResultMeeting;
import ru.obvevex.mydiary.api.ResultProgress;
import ru.obvevex.mydiary.api.ResultScores;
import ru.obvevex.mydiary.api.ResultServers;
import ru.obvevex.mydiary.api.data.AdditionalMaterial;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.tools.Tools;

public class DataManager {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance.
	 */
	private volatile static DataManager instance;
	private Cache cache;

	public static DataManager getInstance() {
		// The volatile field is read once into a local, so the fast path does only one read.
		DataManager localInstance = instance;
		if (localInstance == null) {
			synchronized (DataManager.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new DataManager();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Built on first use from the application context, not in the constructor.
	 */
	private Cache getCache() {
		if (cache == null) {
			cache = new Cache(App.context);
		}
		return cache;
	}

	public void restructureCache() {
		// The cutoff passed to the cache is exactly one day before now; at 12:00 it is 12:00 the
		// previous day.
		long timestamp = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
		try {
			getCache().clear(timestamp);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public void clearCache() {
		try {
			getCache().clear();
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public CacheObject getResultDiary(int pupilId, String date) {
		// With a null date no key can be built, so the lookup counts as a miss.
		if (date == null) {
			return null;
		}
		// Pupil id and date are joined with an underscore before hashing, for example 12 and a
		// date give "12_" plus that date; addResultDiary builds the identical key.
		String key = Tools.getHash(pupilId + "_" + date);
		try {
			return getCache().get(Cache.DataType.diary, key);
		} catch (Exception e) {
			Tools.logError(e);
			return null;
		}
	}

	public void addResultDiary(ResultDiary result, int pupilId, String date) {
		if (date == null) {
			return;
		}
		String key = Tools.getHash(pupilId + "_" + date);
		try {
			getCache().add(Cache.DataType.diary, key, result);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public CacheObject getResultAdditionalMaterials(int pupilId, int lessonId) {
		// Same scheme as the diary key, with the lesson id in place of the date.
		String key = Tools.getHash(pupilId + "_" + lessonId);
		try {
			return getCache().get(Cache.DataType.additionalMaterials, key);
		} catch (Exception e) {
			Tools.logError(e);
			return null;
		}
	}

	public void addResultAdditionalMaterials(List<AdditionalMaterial> result, int pupilId, int lessonId) {
		String key = Tools.getHash(pupilId + "_" + lessonId);
		try {
			getCache().add(Cache.DataType.additionalMaterials, key, result);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public CacheObject getResultMeeting() {
		// Returns null when no child is selected and no user info is stored, because the key
		// depends on the child.
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return null;
		}
		// The meeting key uses only the child's name, so changing the selected date does not
		// affect it.
		String key = Tools.getHash(currentChild.getFio());
		try {
			return getCache().get(Cache.DataType.meeting, key);
		} catch (Exception e) {
			Tools.logError(e);
			return null;
		}
	}

	public void addResultMeeting(ResultMeeting result) {
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return;
		}
		String key = Tools.getHash(currentChild.getFio());
		try {
			getCache().add(Cache.DataType.meeting, key, result);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public CacheObject getResultFinal() {
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return null;
		}
		// Keyed by child name plus selected date, so entries saved under another date are not
		// found here until that date is selected again.
		String key = Tools.getHash(currentChild.getFio() + UserInfoManager.getDate());
		try {
			return getCache().get(Cache.DataType.finals, key);
		} catch (Exception e) {
			Tools.logError(e);
			return null;
		}
	}

	public void addResultFinal(ResultFinal result) {
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return;
		}
		String key = Tools.getHash(currentChild.getFio() + UserInfoManager.getDate());
		try {
			getCache().add(Cache.DataType.finals, key, result);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public CacheObject getResultProgress() {
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return null;
		}
		// Same key formula as finals; the data type keeps the two entries apart.
		String key = Tools.getHash(currentChild.getFio() + UserInfoManager.getDate());
		try {
			return getCache().get(Cache.DataType.progress, key);
		} catch (Exception e) {
			Tools.logError(e);
			return null;
		}
	}

	public void addResultProgress(ResultProgress result) {
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return;
		}
		String key = Tools.getHash(currentChild.getFio() + UserInfoManager.getDate());
		try {
			getCache().add(Cache.DataType.progress, key, result);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public CacheObject getResultScores(String section) {
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return null;
		}
		// A null section hashes the same as an empty one, so both share one entry.
		String key = Tools.getHash(currentChild.getFio() + UserInfoManager.getDate() + (section == null ? "" : section));
		try {
			return getCache().get(Cache.DataType.score, key);
		} catch (Exception e) {
			Tools.logError(e);
			return null;
		}
	}

	public void addResultScores(String section, ResultScores result) {
		Child currentChild = UserInfoManager.getCurrentChild();
		if (currentChild == null) {
			return;
		}
		String key = Tools.getHash(currentChild.getFio() + UserInfoManager.getDate() + (section == null ? "" : section));
		try {
			getCache().add(Cache.DataType.score, key, result);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public void addResultServers(ResultServers result) {
		// A fixed class-name key, so every add and get uses the same single slot.
		String key = ResultServers.class.getName();
		try {
			getCache().add(Cache.DataType.servers, key, result);
		} catch (Exception e) {
			Tools.logError(e);
		}
	}

	public CacheObject getResultServers() {
		String key = ResultServers.class.getName();
		try {
			return getCache().get(Cache.DataType.servers, key);
		} catch (Exception e) {
			Tools.logError(e);
			return null;
		}
	}
}
