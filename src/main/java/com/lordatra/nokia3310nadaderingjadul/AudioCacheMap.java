/*
 * Setters go through item(), which creates a default CacheItem for a link it has not seen, while
 * getters go through getItem(), which returns a fresh empty one without storing it, so reads never
 * grow the map. Only status changes reach the single listener, and the listener is not parceled.
 * writeToParcel and CREATOR must stay in step: per entry they write and read key, file path,
 * progress, status name and complete flag, in that order.
 */
package com.lordatra.nokia3310nadaderingjadul;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.lordatra.nokia3310nadaderingjadul.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore that AudioCacheService holds: links mapped to their CacheItems. It is Parcelable
 * so that it can travel to AudioCacheSaver and back from AudioCacheLoader in an intent.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * Shared by reference, so any setter called on it changes it for every holder.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items;
	private CacheListener listener;

	AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * Get-or-create: setProgress("a", 50) on an empty map first adds a default item under "a",
	 * then sets its progress to 50.
	 */
	private CacheItem item(String includedLink) {
		CacheItem item = items.get(includedLink);
		if (item == null) {
			item = new CacheItem();
			items.put(includedLink, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String includedLink) {
		CacheItem item = items.get(includedLink);
		// A missing link gives a new item with status NONE, an empty path and complete false;
		// changes made to it are not kept.
		return item == null ? CacheItem.empty() : item;
	}

	/** The app's own folder on external storage. */
	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String includedLink, int donePercent) {
		item(includedLink).progress = donePercent;
	}

	@Override
	public void setProgressStatus(String includedLink, int donePercent, CacheStatus status) {
		// Progress is stored before the status, so a listener called from setStatus that reads the
		// item sees the new progress.
		setProgress(includedLink, donePercent);
		setStatus(includedLink, status);
	}

	@Override
	public void setStatus(String includedLink, CacheStatus status) {
		item(includedLink).status = status;
		if (listener != null) {
			listener.onStatusChanged(includedLink, status);
		}
	}

	@Override
	public void setFilePath(String includedLink, String filePath) {
		item(includedLink).filePath = filePath;
	}

	@Override
	public void setComplete(String includedLink, boolean complete) {
		item(includedLink).complete = complete;
	}

	@Override
	public boolean containsItem(String includedLink) {
		// True even for an item a setter created with default values, unlike isCached, which needs
		// complete.
		return items.containsKey(includedLink);
	}

	@Override
	public boolean isCached(String includedLink) {
		return getItem(includedLink).complete;
	}

	@Override
	public CacheStatus getStatus(String includedLink) {
		return getItem(includedLink).status;
	}

	@Override
	public String getFilePath(String includedLink) {
		return getItem(includedLink).filePath;
	}

	/** The name a link's file is stored under: the link's last path segment. */
	@Override
	public String getFileName(String includedLink) {
		return Uri.parse(includedLink).getLastPathSegment();
	}

	@Override
	public String createFilePath(String includedLink) {
		return new File(getCacheDirPath(), getFileName(includedLink)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.filePath);
			out.writeInt(item.progress);
			// Read back with CacheStatus.valueOf, so the name must match a constant when the
			// parcel is read.
			out.writeString(item.status.name());
			out.writeInt(item.complete ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the size written first; a size of zero yields an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.filePath = in.readString();
				item.progress = in.readInt();
				item.status = CacheStatus.valueOf(in.readString());
				item.complete = in.readInt() == 1;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
