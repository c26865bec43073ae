package com.lordatra.nokia3310nadaderingjadul;

/**
 * Told of each status change of a cached link.
 */
public interface CacheListener {
	void onStatusChanged(String includedLink, CacheItem.CacheStatus status);
}
