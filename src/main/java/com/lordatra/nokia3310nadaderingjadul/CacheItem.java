package com.lordatra.nokia3310nadaderingjadul;

import java.io.Serializable;

/**
 * One link's entry in the audio cache: where its file is stored and how far its download got.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String filePath = "";
	int progress;
	CacheStatus status = CacheStatus.NONE;
	boolean complete;

	static CacheItem empty() {
		return new CacheItem();
	}
}
