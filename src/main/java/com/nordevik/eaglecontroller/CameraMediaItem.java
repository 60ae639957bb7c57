/*
 * Identifies one media file on the camera by folder and file name, and classifies it as image,
 * video or raw from its extension. Equality and hashing use folder plus name, so items can act as
 * map or set keys. The static MIME helpers map the same extensions to type strings for sharing and
 * for the media scanner.
 */
package com.nordevik.eaglecontroller;

import android.annotation.SuppressLint;

import java.util.Locale;

public class CameraMediaItem {
	public static final int MEDIA_TYPE_IMAGE = 1;// JPEG
	public static final int MEDIA_TYPE_VIDEO = 2;// MP4, MOV, AVI, TS
	public static final int MEDIA_TYPE_RAW = 4;// RAW
	public static final int MEDIA_TYPE_UNKNOWN = 0;

	/**
	 * Set only by the constructors and never changed afterwards; the no-argument constructor
	 * leaves it MEDIA_TYPE_UNKNOWN.
	 */
	private int mType = MEDIA_TYPE_UNKNOWN;
	public String mFileName;
	public String mFolder;
	public CameraMediaInfo mInfo;
	/**
	 * Kept apart from mType: checkIsVideo updates this flag but not mType.
	 */
	public boolean isVideo;
	
	public CameraMediaItem(){

	}
	public CameraMediaItem(String folderName, String fileName, boolean isVideo){
		mFolder = folderName;
		mFileName = fileName;
		this.isVideo = isVideo;
		// The flag alone decides the type here, so this constructor never yields MEDIA_TYPE_RAW or
		// MEDIA_TYPE_UNKNOWN.
		if(this.isVideo){
			mType = MEDIA_TYPE_VIDEO;
		}else{
			mType = MEDIA_TYPE_IMAGE;
		}
	}

	public CameraMediaItem(String folder, String fileName){
		mFileName = fileName;
		mFolder = folder;
		// Uppercasing with Locale.US makes the match case-insensitive without locale-specific case
		// rules, so "clip.mp4" counts as a video; fileName must not be null.
		String fn = mFileName.toUpperCase(Locale.US);
		if(fn.endsWith(".JPG")){
			mType = MEDIA_TYPE_IMAGE;
		}else if(fn.endsWith(".MP4") || fn.endsWith(".MOV") || fn.endsWith(".AVI") || fn.endsWith(".TS") ){
			mType = MEDIA_TYPE_VIDEO;
		}else if(fn.endsWith(".NEF") || fn.endsWith(".CR2") || fn.endsWith(".DNG") || fn.endsWith(".ARW") || fn.endsWith(".SRW") || fn.endsWith(".PEF") || fn.endsWith(".CR") || fn.endsWith(".NEF")){
			mType = MEDIA_TYPE_RAW;
		}else{
			mType = MEDIA_TYPE_UNKNOWN;
		}
	}

	public void checkIsVideo(){
		// Names with any other extension leave isVideo as it was.
		String fn = mFileName.toUpperCase(Locale.US);
		if(fn.endsWith(".JPG")){
			isVideo = false;
		}else if(fn.endsWith(".MP4") || fn.endsWith(".MOV") || fn.endsWith(".AVI") || fn.endsWith(".TS") ){
			isVideo = true;
		}
	}

	public int getType(){
		return mType;
	}
	public String getFileName(){
		return mFileName;
	}
	public String getFolderName(){
		return mFolder;
	}

	public String getKey(){
		// Folder and name are joined with no separator, e.g. folder "100A" and "B.JPG" give
		// "100AB.JPG".
		return mFolder + mFileName;
	}

	public String getMime(){
		// MOV is reported as video/mp4, and every name not ending in JPG, MOV, MP4 or AVI falls
		// back to "image/jpg".
		return mFileName.toUpperCase(Locale.US).endsWith(".JPG") ? "image/jpg" : (mFileName.toUpperCase(Locale.US).endsWith(".MOV") ? "video/mp4" : (mFileName.toUpperCase(Locale.US).endsWith(".MP4") ? "video/mp4" : (mFileName.toUpperCase(Locale.US).endsWith(".AVI") ? "video/x-msvideo" : "image/jpg")));
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof CameraMediaItem)){
			return false;
		}
		CameraMediaItem one = (CameraMediaItem)o;
		// mFolder must be non-null here, while hashCode tolerates nulls; both use the same two
		// fields, so equal items hash alike.
		return mFolder.equals(one.mFolder) && mFileName.equals(one.mFileName);
	}

	@Override
	public int hashCode() {
		int h = mFolder == null ? 0 : mFolder.hashCode();
		return 31 * h + (mFileName == null ? 0 : mFileName.hashCode());
	}

	public static String getShareMime(String fileName){
		return fileName.toUpperCase(Locale.US).endsWith(".JPG") ? "image/*" : (fileName.toUpperCase(Locale.US).endsWith(".MOV") ? "video/*" : (fileName.toUpperCase(Locale.US).endsWith(".MP4") ? "video/*" : ((fileName.toUpperCase(Locale.US).endsWith(".AVI") || fileName.toUpperCase(Locale.US).endsWith(".TS")) ? "video/*" : "image/*")));
	}

	public static String getMimeForAndroidMediaScanner(String fileName){
		return fileName.toUpperCase(Locale.US).endsWith(".JPG") ? "image/*" : (fileName.toUpperCase(Locale.US).endsWith(".MOV") ? "video/mp4" : (fileName.toUpperCase(Locale.US).endsWith(".MP4") ? "video/mp4" : (fileName.toUpperCase(Locale.US).endsWith(".AVI") ? "video/x-msvideo" : (fileName.toUpperCase(Locale.US).endsWith(".TS") ? "video/mp2t" : "image/*"))));
	}
	
	@SuppressLint("DefaultLocale")
	public String toString(){
		return String.format(Locale.US, "item: %s/%s type:%d", mFolder, mFileName, mType );
	}
	public String getDownloadPath(){
		StringBuilder strB = new StringBuilder();
		// Example: folder "100A" and file "B.JPG" give "/DCIM/100A/B.JPG".
		strB.append("/DCIM/").append(mFolder).append("/").append(mFileName);
		return strB.toString();
	}
}
