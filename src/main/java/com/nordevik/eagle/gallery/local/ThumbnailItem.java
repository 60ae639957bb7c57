/*
 * Holds one media entry or one day header for the gallery grid, with load and selection flags that
 * the adapter changes, and orders entries newest first by numeric time.
 */
package com.nordevik.eagle.gallery.local;

import android.graphics.Bitmap;

public class ThumbnailItem implements Comparable<ThumbnailItem>{
	public String path;
	String albumId;
	String id;
	String time;
	boolean load;
	boolean selected;
	boolean isDate;
	public Bitmap bitmap;

	@Override
	public String toString() {
		return "ThumbnailItem{" +
				"albumId='" + albumId + '\'' +
				", bitmap=" + bitmap +
				", path='" + path + '\'' +
				", id='" + id + '\'' +
				", time='" + time + '\'' +
				", load=" + load +
				'}';
	}

	/**
	 * A time that fails to parse counts as 0 and so sorts after positive times; negating the
	 * comparison puts larger values first, so "200" comes before "100".
	 */
	@Override
	public int compareTo(ThumbnailItem tb) {
		Long self = 0L;
		Long sor = 0L;
		try{
			self = Long.valueOf(time);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		try{
			sor = Long.valueOf(tb.time);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		return -self.compareTo(sor);
	}

	public ThumbnailItem(String path, String time, String albumId, String id){
		this.path = path;
		this.time = time;
		this.albumId = albumId;
		this.id = id;
		this.load = false;
		this.selected = false;
		this.isDate = false;
	}
}
