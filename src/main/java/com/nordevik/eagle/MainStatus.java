/*
 * Keeps one lazily created instance for the process, plus a static typeface slot that lives apart
 * from it. The setting and the download batch are one-shot hand-offs: each getter returns the
 * stored value and clears it, so a second read yields null until a screen sets it again. The
 * downloaded list feeds prepareLocalImageListByPos, which builds the image-only sublist and the
 * index of the tapped entry in it. removeDownloadedItem drops an item from both lists so they stay
 * in step.
 */
package com.nordevik.eagle;

import android.graphics.Typeface;

import com.nordevik.eaglecontroller.CameraConfig;
import com.nordevik.eaglecontroller.CameraMediaItem;
import com.nordevik.eagle.gallery.DownloadItem;

import java.util.ArrayList;

/**
 * App-wide state shared between screens: the setting handed from the settings screens to the
 * control screen, the download batch handed from the gallery to the download screen, and the
 * download lists.
 */
public class MainStatus {
    private static MainStatus sSharedMainStatus;
    private static Typeface sCachedTypeface;

    private CameraConfig mConfigToBeShow;
    private ArrayList<CameraMediaItem> mMediaItemToBeDownload;
    private final ArrayList<DownloadItem> mDownloadingList = new ArrayList<DownloadItem>();
    private final ArrayList<DownloadItem> mDownloadedList = new ArrayList<DownloadItem>();
    private final ArrayList<DownloadItem> mLocalImageList = new ArrayList<DownloadItem>();
    private int mLocalImageListPos;

    /**
     * Synchronized so that two threads asking at the same moment cannot each create an instance.
     */
    public static synchronized MainStatus getSharedMainStatus() {
        if (sSharedMainStatus == null) {
            sSharedMainStatus = new MainStatus();
        }
        return sSharedMainStatus;
    }

    public static void setCachedTypeface(Typeface typeface) {
        sCachedTypeface = typeface;
    }

    public static Typeface getCachedTypeface() {
        return sCachedTypeface;
    }

    public void setmConfigToBeShow(CameraConfig config) {
        mConfigToBeShow = config;
    }

    /** Hands the queued setting over once. */
    public CameraConfig getmConfigToBeShow() {
        CameraConfig config = mConfigToBeShow;
        // Clearing here means a screen opened later finds null instead of an old setting.
        mConfigToBeShow = null;
        return config;
    }

    public void setMediaItemToBeDownload(ArrayList<CameraMediaItem> items) {
        mMediaItemToBeDownload = items;
    }

    /** Hands the queued batch over once. */
    public ArrayList<CameraMediaItem> getMediaItemToBeDownload() {
        ArrayList<CameraMediaItem> items = mMediaItemToBeDownload;
        mMediaItemToBeDownload = null;
        return items;
    }

    /**
     * Returns the list field itself, so changes made by a caller change the shared state.
     */
    public ArrayList<DownloadItem> getDownloadingList() {
        return mDownloadingList;
    }

    public ArrayList<DownloadItem> getDownloadedList() {
        return mDownloadedList;
    }

    public void insertItemToDownloadedList(DownloadItem item) {
        mDownloadedList.add(item);
    }

    public void removeDownloadedItem(DownloadItem item) {
        mDownloadedList.remove(item);
        // The item may also sit in the image sublist, and it is removed from there too.
        mLocalImageList.remove(item);
    }

    /**
     * Collects the finished image downloads (not videos) and remembers where the downloaded
     * list's entry at posInDownloadedList sits among them.
     */
    public void prepareLocalImageListByPos(int posInDownloadedList) {
        mLocalImageList.clear();
        mLocalImageListPos = 0;
        // A position outside the list leaves tapped null, so the position stays 0.
        DownloadItem tapped = (posInDownloadedList >= 0 && posInDownloadedList < mDownloadedList.size())
                ? mDownloadedList.get(posInDownloadedList) : null;
        for (DownloadItem item : mDownloadedList) {
            // Only finished, successful, non-video downloads get in. Example: [video A, image B
            // ok, image C ok] with position 2 taps C; B goes in at 0 and C at 1, so the position
            // is 1.
            if (item.mDone && item.mDownCode == DownloadItem.kDownCodeOK
                    && item.mMediaItem != null && !item.mMediaItem.isVideo) {
                // This is an identity check, so only the very entry at the tapped position sets
                // the index.
                if (item == tapped) {
                    mLocalImageListPos = mLocalImageList.size();
                }
                mLocalImageList.add(item);
            }
        }
    }

    public int getLocalImageListPos() {
        return mLocalImageListPos;
    }

    public ArrayList<DownloadItem> getLocalImageList() {
        return mLocalImageList;
    }
}
