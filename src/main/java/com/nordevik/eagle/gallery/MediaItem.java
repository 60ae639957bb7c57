/*
 * Describes one media file by folder and file name and classifies it once, from its extension,
 * into a MEDIA_TYPE_ code. The image, video and raw codes are distinct bits, so callers such as
 * HttpSource can OR them into a mask and test it with &; unknown is 0. equals needs both folder
 * and file name to match.
 */
package com.nordevik.eagle.gallery;

import android.annotation.SuppressLint;

import java.util.Locale;

public class MediaItem {
    public static final int MEDIA_TYPE_IMAGE = 0x01;
    public static final int MEDIA_TYPE_VIDEO = 0x02;
    public static final int MEDIA_TYPE_RAW = 0x04;
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    private String mFileName;
    private int mType;
    private String mFolder;

    /**
     * The constructor.
     *
     * @param folder   folder path
     * @param fileName filename in the folder
     */
    public MediaItem(String folder, String fileName) {
        mFileName = fileName;
        mFolder = folder;
        // fileName must be non-null. Locale.US keeps upper-casing independent of the device
        // language, so "clip.mov" ends in ".MOV" and is a video; an unlisted extension such as
        // ".jpeg" gives MEDIA_TYPE_UNKNOWN.
        String name = mFileName.toUpperCase(Locale.US);
        if (name.endsWith(".JPG")) {
            mType = MEDIA_TYPE_IMAGE;
        }
        else if (name.endsWith(".MP4") ||
                name.endsWith(".MOV") ||
                name.endsWith(".AVI") ||
                name.endsWith(".TS")) {
            mType = MEDIA_TYPE_VIDEO;
        }
        else if (name.endsWith(".NEF") ||
                name.endsWith(".CR2") ||
                name.endsWith(".DNG") ||
                name.endsWith(".ARW") ||
                name.endsWith(".SRW") ||
                name.endsWith(".PEF") ||
                name.endsWith(".CR") ||
                name.endsWith(".NEF")) {
            mType = MEDIA_TYPE_RAW;
        }
        else {
            mType = MEDIA_TYPE_UNKNOWN;
        }
    }

    public String getFolderName() {
        return mFolder;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getHighResFileName() {
        return mFileName;
    }

    public int getType() {
        return mType;
    }

    /**
     * MOV and MP4 both map to video/mp4; every other extension, raw files and .TS included, falls
     * back to image/jpg.
     */
    public String getMime() {
        String file = mFileName.toUpperCase(Locale.US);
        return
                file.endsWith(".JPG") ? "image/jpg" :
                        file.endsWith(".MOV") ? "video/mp4" :
                                file.endsWith(".MP4") ? "video/mp4" :
                                        file.endsWith(".AVI") ? "video/x-msvideo" : "image/jpg";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MediaItem)) {
            return false;
        }
        MediaItem otherItem = (MediaItem) other;
        return this.mFolder.equals(otherItem.mFolder) &&
                this.mFileName.equals(otherItem.mFileName);
    }

    public static String getShareMime(String file) {
        return
                file.toUpperCase(Locale.US).endsWith(".JPG") ? "image/*" :
                        file.toUpperCase(Locale.US).endsWith(".MOV") ? "video/*" :
                                file.toUpperCase(Locale.US).endsWith(".MP4") ? "video/*" : "image/*";
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Example: folder "DCIM" and file "A.JPG" give "item: DCIM/A.JPG type:1".
        return String.format(Locale.US, "item: %s/%s type:%d",
                mFolder, mFileName, mType);
    }
}
