package com.lordatra.nokia3310nadaderingjadul;

import com.lordatra.nokia3310nadaderingjadul.CacheItem.CacheStatus;

/**
 * The cache of downloaded audio: one CacheItem per link. A setter creates the item it names.
 */
public interface CacheStore {
	CacheItem getItem(String includedLink);
	/** Not getCacheDir, which AudioCacheService, a Context, has with another return type. */
	String getCacheDirPath();
	void setListener(CacheListener listener);
	void setProgress(String includedLink, int donePercent);
	void setProgressStatus(String includedLink, int donePercent, CacheStatus status);
	void setStatus(String includedLink, CacheStatus status);
	void setFilePath(String includedLink, String filePath);
	void setComplete(String includedLink, boolean complete);
	boolean containsItem(String includedLink);
	boolean isCached(String includedLink);
	CacheStatus getStatus(String includedLink);
	String getFilePath(String includedLink);
	String getFileName(String includedLink);
	String createFilePath(String includedLink);
}
