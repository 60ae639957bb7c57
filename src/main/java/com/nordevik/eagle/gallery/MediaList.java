/*
 * Keeps one process-wide static list per media category, created empty on first request and then
 * shared, so every caller reads and edits the same list object. getMediaList picks the list for a
 * TYPE_ code.
 */
package com.nordevik.eagle.gallery;

import com.nordevik.eaglecontroller.CameraMediaItem;

import java.util.ArrayList;

public class MediaList {
    /**
     * These codes are separate from MediaItem's flags: image is 0 here, not 1, and 3 selects no
     * list.
     */
    public static final int TYPE_IMAGE = (0);
    public static final int TYPE_VIDEO = (1);
    public static final int TYPE_FILES = (2);
    public static final int TYPE_RAW = (4);

    private static ArrayList<CameraMediaItem> mImageList = null;
    private static ArrayList<CameraMediaItem> mVideoList = null;
    private static ArrayList<CameraMediaItem> mFileList = null;
    private static ArrayList<CameraMediaItem> mRawList = null;

    /**
     * Each getter creates its list on the first call; later calls return that same object.
     */
    public static ArrayList<CameraMediaItem> getVideoList() {
        if (mVideoList == null) {
            mVideoList = new ArrayList<CameraMediaItem>();
        }
        return mVideoList;
    }

    public static ArrayList<CameraMediaItem> getImageList() {
        if (mImageList == null) {
            mImageList = new ArrayList<CameraMediaItem>();
        }
        return mImageList;
    }

    public static ArrayList<CameraMediaItem> getFileList() {
        if (mFileList == null) {
            mFileList = new ArrayList<CameraMediaItem>();
        }
        return mFileList;
    }

    public static ArrayList<CameraMediaItem> getRawList() {
        if (mRawList == null) {
            mRawList = new ArrayList<CameraMediaItem>();
        }
        return mRawList;
    }

    /**
     * Any value other than the four TYPE_ codes, such as 3 or -1, falls through the switch and
     * yields null.
     */
    public static ArrayList<CameraMediaItem> getMediaList(int mediaTtype) {
        ArrayList<CameraMediaItem> list = null;
        switch (mediaTtype) {
            case TYPE_IMAGE:
                list = getImageList();
                break;
            case TYPE_VIDEO:
                list = getVideoList();
                break;
            case TYPE_FILES:
                list = getFileList();
                break;
            case TYPE_RAW:
                list = getRawList();
                break;
        }
        return list;
    }
}
