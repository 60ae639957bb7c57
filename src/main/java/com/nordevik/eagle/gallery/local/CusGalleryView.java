/*
 * Hosts a three-level local media gallery: an album grid, a photo grid for one album, and a detail
 * pager. Each constructor starts a media scan, and the scan result arrives later through
 * onAlbumsFinish, which filters and sorts the albums into mAlbums and rebuilds the album screen.
 * The load* methods swap the child view, set mCurrentMode, replace the top bar and register this
 * object as the listener again. mCurrentMode then decides what the back key, the top bar and the
 * bottom bars do. Deletion removes items from the in-memory albums and from MediaStore, drops
 * albums left empty, and then runs a DeleteFileTask that removes the files, shows progress and
 * updates the current view.
 */
package com.nordevik.eagle.gallery.local;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eagle.R;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens to the scanner, the album and photo grids, the top bar, both bottom bars, the activity's
 * key events and the detail pager, so every user action arrives here and is dispatched by
 * mCurrentMode.
 */
public class CusGalleryView extends RelativeLayout implements NativeImageScan.OnNativeScanListener,
        AbRecyclerAdapter.OnAlbumClickListener, CusPhotoGalleryView.OnThumbnailClickListener,
        CusTopBarView.OnTopBarClickListener, NativeGalleryActivity.OnKeyEventListener, CusPhotoGalleryView.OnModeChangeListener,
        CusBottomBar.OnBottomBarClickListener, NativeDetailViewPager.OnPagerChangeListener {

    private final static String TAG = "CusGalleryView";

    /**
     * Values for mCurrentMode. Each load* method sets the matching value when it swaps in its
     * child view.
     */
    private static final int GALLERY_MODE_ALBUM = 1;
    private static final int GALLERY_MODE_PHOTOS = 2;
    private static final int GALLERY_MODE_DETAIL = 3;

    /**
     * Grid column counts for each orientation and the spacing per side in pixels, used by the
     * static sizing helpers at the end of the class.
     */
    public static final int RECYCLER_VIEW_LANDSCAPE_SPAN_COUNT_DEFAULT = 6;
    public static final int RECYCLER_VIEW_PORTRAIT_SPAN_COUNT_DEFAULT = 4;
    public static final int RECYCLER_VIEW_ITEM_SPACE_DEFAULT_PX = 8;

    private CusTopBarView mActionBar;

    /**
     * The progress dialog and its widgets are built by showDeleteDialog and updated from
     * DeleteFileTask's progress callbacks.
     */
    private AlertDialog mDeleteDialog;
    private ProgressBar mDeleteProgress;
    private TextView mDeleteInfoTv;
    private DeleteFileTask mDeleteTask;

    /**
     * Static so that the static sizing helpers can read resources. Each constructor overwrites it,
     * so those helpers use the context of the instance built last.
     */
    private static Context mContext;
    private LayoutInflater mInflater;
    private NativeGalleryActivity mActivity;
    private NativeImageScan mScanner;
    private NativeDetailViewPager mDetailPager;
    /**
     * Shared MATCH_PARENT params for every child added by the load* methods. They are created
     * once, in the first initView pass.
     */
    private RelativeLayout.LayoutParams mParams;

    private CusAlbumsGalleryView mAlbumView;
    private CusPhotoGalleryView mPhotosView;
    /**
     * The item shown in the detail pager. It is kept current by onPagerChange and gives the
     * pager's starting position and the path to share.
     */
    private ThumbnailItem mCurrentThumb;
    private Album mCurrentAlbum;
    /**
     * Albums that hold at least one item, in sorted order. The field is null until the scanner
     * calls back.
     */
    private ArrayList<Album> mAlbums;
    private int mCurrentMode;
    private int mCurrentAlbumPosition;

    /**
     * True while a child grid is in multi-select. It is set by onSelectMode and cleared when back
     * or the left top-bar button leaves select mode.
     */
    private boolean mSelectMode;
    /**
     * Decides whether back from the detail view returns to the album screen or to the photo grid
     * of mCurrentAlbum.
     */
    private boolean mDetailFromAlbum;

    private AlertDialog mAlertDialog;
    private ContentResolver mContentResolver;
    private Uri mImageUri;
    private Uri mVideoUri;
    /**
     * Chooses between the Chinese and the English strings for the share prompts.
     */
    private boolean mChinese;

    /**
     * Each constructor casts the context to NativeGalleryActivity, so the view must be hosted by
     * that activity. The scan starts before initView, and its results come back later through
     * onAlbumsFinish.
     */
    public CusGalleryView(Context context) {
        super(context);
        mContext = context;
        mActivity = (NativeGalleryActivity) context;
        mScanner = NativeImageScan.getInstance(mActivity);
        mScanner.setScanListener(this);
        mScanner.scan();
        initView();
    }

    public CusGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mActivity = (NativeGalleryActivity) context;
        mScanner = NativeImageScan.getInstance(mActivity);
        mScanner.setScanListener(this);
        mScanner.scan();
        initView();
    }

    public CusGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mActivity = (NativeGalleryActivity) context;
        mScanner = NativeImageScan.getInstance(mActivity);
        mScanner.setScanListener(this);
        mScanner.scan();
        initView();
    }


    /**
     * Runs once from the constructor and again after each scan result. Because the mode is reset
     * to album first, each call rebuilds the album screen from the current mAlbums.
     */
    private void initView() {
        mCurrentMode = GALLERY_MODE_ALBUM;
        mContentResolver = mContext.getContentResolver();
        mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        mChinese = Utils.isChinese(mContext.getResources().getConfiguration().locale);
        mInflater = mActivity.getLayoutInflater();
        // Registers for the activity's key events so that back presses reach onEvent.
        mActivity.setOnKeyEventListener(this);
        // The null check stops the background and the params from being created again when
        // onAlbumsFinish calls initView a second time.
        if (null == mParams) {
            setBackgroundColor(mActivity.getResources().getColor(R.color.Grey500));
            mParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (mCurrentMode == GALLERY_MODE_ALBUM) {
            loadAlbumView();
        } else if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            loadPhotosView(null);
        } else if (mCurrentMode == GALLERY_MODE_DETAIL) {
            loadDetailView(mCurrentAlbum.photos);
        }

    }

    @Override
    public void onError(int code) {
        Log.e(TAG, "return error result");
    }

    /**
     * Scanner callback with the albums keyed by title. The map is logged, turned into a sorted
     * list without empty albums, and the album screen is rebuilt to show that list.
     */
    @Override
    public void onAlbumsFinish(HashMap<String, Album> albums) {
        printImgInfo(albums);
        mAlbums = parseDataForAlbums(albums);
        initView();
    }

    /**
     * Finds the tapped album by its title. An unknown title leaves the screen unchanged.
     */
    @Override
    public void onAlbumClick(View view, String albumTitle) {
        Album album = getAlbum(albumTitle);
        if (album != null) {
            mCurrentAlbum = album;
            mCurrentAlbumPosition = getAlbumPos(albumTitle);
            loadPhotosView(mCurrentAlbum);
        }
    }

    /**
     * Opens the detail pager on the tapped item. From the album screen, the owning album is found
     * by albumId so that paging covers the whole album; from a photo grid, the current album is
     * kept. If no album is known, the pager gets a list holding only this item.
     */
    @Override
    public void onThumbnailClick(ThumbnailItem thumb, boolean fromAlbum) {
        mCurrentThumb = thumb;
        mDetailFromAlbum = fromAlbum;
        if (fromAlbum) {
            mCurrentAlbum = getAlbum(thumb);
        }
        if (null == mCurrentAlbum) {
            ArrayList<ThumbnailItem> data = new ArrayList<>(1);
            data.add(thumb);
            loadDetailView(data);
        } else {
            loadDetailView(mCurrentAlbum.photos);
        }
    }

    /**
     * Opens the detail pager on the items of a date group, starting at the first one. Because
     * mDetailFromAlbum is false, back from there goes to the photo grid of mCurrentAlbum.
     */
    @Override
    public void onDateClick(List<ThumbnailItem> dates) {
        mCurrentThumb = dates.get(0);
        mDetailFromAlbum = false;
        loadDetailView(dates);
    }

    @Override
    public void onPagerChange(ThumbnailItem currentItem) {
        mCurrentThumb = currentItem;
    }

    /**
     * Linear search by album id against the thumbnail's albumId. It returns null for a null item
     * or when nothing matches, and mAlbums must already be set.
     */
    private Album getAlbum(ThumbnailItem item) {
        if (item != null) {
            for (int i = 0; i < mAlbums.size(); i++) {
                Album temp = mAlbums.get(i);
                if (temp.id.equals(item.albumId)) {
                    return temp;
                }
            }
        }
        return null;
    }

    /**
     * The same search keyed by album name, which is how album clicks identify an album.
     */
    private Album getAlbum(String albumTitle) {
        if (albumTitle != null) {
            for (int i = 0; i < mAlbums.size(); i++) {
                Album temp = mAlbums.get(i);
                if (temp.name.equals(albumTitle)) {
                    return temp;
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when no album has that name. The index is only valid while mAlbums keeps its
     * order.
     */
    private int getAlbumPos(String albumTitle) {
        if (null != albumTitle) {
            for (int i = 0; i < mAlbums.size(); i++) {
                if (mAlbums.get(i).name.equals(albumTitle)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Dispatches top-bar taps by tag. Only left one, right one and right two trigger actions; the
     * other tags are only logged.
     */
    @Override
    public void onTopBarClick(int tag) {
        switch (tag) {
            case CusTopBarView.TAG_VIEW_LEFT_ONE: {
                barLeft1Action();
                Log.i(TAG, "click left one");
                break;
            }
            case CusTopBarView.TAG_VIEW_LEFT_TWO: {
                Log.i(TAG, "click left two");
                break;
            }
            case CusTopBarView.TAG_VIEW_MIDDLE_ONE: {
                Log.i(TAG, "click middle");
                break;
            }
            case CusTopBarView.TAG_VIEW_RIGHT_ONE: {
                barRight1Action();
                Log.i(TAG, "click right one");
                break;
            }
            case CusTopBarView.TAG_VIEW_RIGHT_TWO: {
                barRight2Action();
                Log.i(TAG, "click right two");
                break;
            }
            case CusTopBarView.TAG_VIEW_RIGHT_THREE: {
                Log.i(TAG, "click right three");
                break;
            }
            default: {
                Log.i(TAG, "click other");
            }
        }
    }

    /**
     * Handles only the back key and returns true when it consumed it, so other keys go on to the
     * activity. If select mode is active, back leaves it first; otherwise back moves up one level:
     * detail to albums or photos, photos to albums, and albums closes the activity.
     */
    @Override
    public boolean onEvent(int key) {
        boolean result = false;
        if (key == KeyEvent.KEYCODE_BACK) {
            switch(mCurrentMode) {
                case GALLERY_MODE_ALBUM:
                    if (mSelectMode) {
                        mAlbumView.exitSelectMode();
                        mSelectMode = false;
                    } else {
                        mActivity.finish();
                    }
                    result = true;
                    break;
                case GALLERY_MODE_PHOTOS:
                    if (mSelectMode) {
                        mPhotosView.exitSelectMode();
                        mSelectMode = false;
                    } else {
                        loadAlbumView();
                    }
                    result = true;
                    break;
                case GALLERY_MODE_DETAIL:
                    if (mDetailFromAlbum) {
                        loadAlbumView();
                    } else {
                        loadPhotosView(mCurrentAlbum);
                    }
                    result = true;
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Shares the selection of the grid that is shown. Exactly one item goes through the
     * single-file share with its path; any other count goes through the multi-file share.
     */
    @Override
    public void onClickShare() {
        List<ThumbnailItem> shareContents = null;
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            shareContents = mPhotosView.getSelectThumbnails();
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            shareContents = mAlbumView.getSelectThumbnails();
        }
        if (null != shareContents && shareContents.size() == 1) {
            FileUtils.share(
                    mContext,
                    mChinese ? "请选择" : "Please choose",
                    mChinese ? "分享" : "Share",
                    "",
                    shareContents.get(0).path
            );
        } else {
            FileUtils.shareMutiple(
                    mContext,
                    shareContents,
                    "",
                    "",
                    mChinese ? "分享" : "Share",
                    mChinese ? "请选择" : "Please choose"
            );
        }
    }

    /**
     * Cancel hides the delete confirmation bar of the grid that is shown.
     */
    @Override
    public void onClickCancel() {
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            mPhotosView.dismissConfirmBar();
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            mAlbumView.dismissConfirmBar();
        }
    }

    /**
     * Delete removes nothing yet. It only shows the confirm bar, and onClickConfirm does the
     * deletion.
     */
    @Override
    public void onClickDelete() {
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            mPhotosView.showConfirmBar();
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            mAlbumView.showConfirmBar();
        }
    }

    /**
     * Hides the confirm bar and then deletes the selected thumbnails of that grid.
     */
    @Override
    public void onClickConfirm() {
        if (mCurrentMode == GALLERY_MODE_PHOTOS) {
            mPhotosView.dismissConfirmBar();
            deleteImgs(mPhotosView.getSelectThumbnails());
        } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
            mAlbumView.dismissConfirmBar();
            deleteImgs(mAlbumView.getSelectThumbnails());
        }
    }

    /**
     * Called by a grid when it enters multi-select, so that back and the top-bar buttons leave
     * select mode first.
     */
    @Override
    public void onSelectMode() {
        mSelectMode = true;
    }

    /**
     * For each item, updates the in-memory album and MediaStore at once, then prunes the emptied
     * albums and hands the list to a new DeleteFileTask that removes the files. A null or empty
     * list does nothing.
     */
    private void deleteImgs(List<ThumbnailItem> thumbnails) {
        if (null != thumbnails && thumbnails.size() > 0) {
            for (int i = 0; i < thumbnails.size(); i++) {
                ThumbnailItem temp = thumbnails.get(i);
                deleteFromAlbums(temp);
                deleteFromResolver(temp);
            }
            checkAlbum();
            // A task that is still pending is cancelled and replaced, so the dialog's cancel
            // button always acts on the newest task.
            if (mDeleteTask != null) {
                mDeleteTask.cancel(true);
                mDeleteTask = null;
            }
            mDeleteTask = new DeleteFileTask();
            mDeleteTask.execute(thumbnails);
        }
    }

    /**
     * Searches the album the thumbnail belongs to. Ids are compared ignoring case, and only the
     * first match is removed.
     */
    private void deleteFromAlbums(ThumbnailItem thumbnail) {
        // mAlbums is null before the scan finishes; in that case nothing is changed.
        Album temp = mAlbums != null ? getAlbum(thumbnail) : null;
        if (temp != null) {
            for (int j = 0; j < temp.photos.size(); j++) {
                ThumbnailItem tempItem = temp.photos.get(j);
                if (tempItem.id.equalsIgnoreCase(thumbnail.id)) {
                    // The album keeps separate video and image counts. An mp4 mime type counts as
                    // video and any other type counts as image.
                    if (FileUtils.getFileMime(tempItem.path).equals("video/mp4")) temp.videoTotal--; else temp.imgTotal--;
                    temp.photos.remove(j);
                    return;
                }
            }
        }
    }

    /**
     * Drops albums that are null or whose photo list is null or empty.
     */
    private void checkAlbum() {
        for (int i = 0; i < mAlbums.size();i++) {
            if (null == mAlbums.get(i) || null == mAlbums.get(i).photos || mAlbums.get(i).photos.size() == 0) {
                // The i-- keeps the loop on the same index, because the next album has shifted
                // into it. For example, after removing index 2 of 5, the old index 3 is checked as
                // index 2.
                mAlbums.remove(i--);
            }
        }
    }

    /**
     * Deletes the files in the given list while reporting finished/total to the progress dialog.
     * When it completes, it removes the items from the view that is shown.
     */
    private class DeleteFileTask extends AsyncTask<List<ThumbnailItem>, Integer, Void> {
        /**
         * Progress counters and the list being deleted. paths is set in doInBackground and read in
         * onPostExecute.
         */
        int finished;
        int sum;
        List<ThumbnailItem> paths;
        boolean cancel;

        /**
         * Shows the progress dialog before any file is touched.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDeleteDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The loop checks isCancelled() between files, so a file already being deleted is
            // finished before it stops.
            cancel = true;
            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
        }

        /**
         * values holds [finished, sum]. The max is reset on every update, so the bar follows the
         * list size rather than the dialog's starting value of 100. For example, values 2 and 5
         * set max 5, progress 2 and the text "2/5".
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (null != mDeleteProgress) {
                int finished = values[0];
                int sum = values[1];
                mDeleteProgress.setMax(sum);
                mDeleteProgress.setProgress(finished);
                mDeleteInfoTv.setText(finished+"/"+sum);
            }
        }

        @Override
        protected Void doInBackground(List<ThumbnailItem>... params) {
            paths = params[0];
            sum = paths.size();
            finished = 0;

            publishProgress(finished, sum);

            // Cancellation is checked before each file.
            for (int i = 0; i < paths.size() && !isCancelled(); i++) {
                FileUtils.deleteFile(paths.get(i).path);
                ++ finished;
                publishProgress(finished, sum);
            }

            return null;
        }

        /**
         * Removes the deleted items from whatever view is current when the task ends. In detail
         * mode only the first item is removed, which matches the one-item list built by
         * alertDeleteImgDialog.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (null != mDeleteDialog && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            if (mCurrentMode == GALLERY_MODE_PHOTOS) {
                mPhotosView.getAdapter().deleteThumbnails(paths);
            } else if (mCurrentMode == GALLERY_MODE_ALBUM) {
                mAlbumView.getAdapter().deleteThumbnails(paths);
            } else if (mCurrentMode == GALLERY_MODE_DETAIL) {
                mDetailPager.deleteThumbnail(paths.get(0));
            }
        }
    }

    /**
     * Deletes the MediaStore row by _ID and picks the video or image table from the file's mime
     * type. Other mime types are only logged.
     */
    private void deleteFromResolver(ThumbnailItem temp) {
        if (FileUtils.getFileMime(temp.path).equals("video/mp4")) {
            mContentResolver.delete(mVideoUri, MediaStore.Video.Media._ID + "=?", new String[]{temp.id});
        } else if (FileUtils.getFileMime(temp.path).equals("image/jpg")) {
            mContentResolver.delete(mImageUri, MediaStore.Images.Media._ID + "=?", new String[]{temp.id});
        } else {
            Log.e(TAG, "occur a error,when delete image from database");
        }
    }

    /**
     * Builds a progress dialog that back cannot dismiss. Its button cancels the task in
     * mDeleteTask and closes the dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = mInflater.inflate(R.layout.recycler_view_thumbnail_delete_dialog, null, false);
        mDeleteProgress = (ProgressBar) view.findViewById(R.id.deletePb);
        // A starting scale that lasts until the first progress update sets the real total.
        mDeleteProgress.setMax(100);
        mDeleteInfoTv = (TextView)view.findViewById(R.id.deleteTv);

        view.findViewById(R.id.deleteBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeleteTask != null) {
                    mDeleteTask.cancel(true);
                }
                mDeleteDialog.dismiss();
            }
        });

        builder.setView(view);
        mDeleteDialog = builder.show();
        mDeleteDialog.setCancelable(false);
        mDeleteDialog.show();
    }

    /**
     * Shares the item shown in the detail view. This button has no action on the grid screens.
     */
    private void barRight2Action() {
        switch(mCurrentMode) {
            case GALLERY_MODE_ALBUM:
                break;
            case GALLERY_MODE_PHOTOS:
                break;
            case GALLERY_MODE_DETAIL:
                String content = Utils.isChinese(getResources().getConfiguration().locale)
                        ? "分享" : "Share";
                FileUtils.share(mActivity,
                        content,
                        content,
                        content,
                        mCurrentThumb.path);
                break;
            default:
                break;
        }
    }

    /**
     * On the grids, this button selects everything while in select mode and closes the activity
     * otherwise. In detail mode it asks to confirm deleting the item shown.
     */
    private void barRight1Action() {
        switch (mCurrentMode) {
            case GALLERY_MODE_ALBUM:
                if (mSelectMode) {
                    mAlbumView.setSelectAll();
                } else {
                    mActivity.finish();
                }
                break;
            case GALLERY_MODE_PHOTOS:
                if (mSelectMode) {
                    mPhotosView.setSelectAll();
                } else {
                    mActivity.finish();
                }
                break;
            case GALLERY_MODE_DETAIL:
                alertDeleteImgDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses any earlier confirm dialog so that only one is shown. On confirm, the pager's
     * current item is read at that moment, so the item deleted is the one displayed when the user
     * confirms.
     */
    private void alertDeleteImgDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle(R.string.native_gallery_delete_confirm_dialog_title);
        builder.setMessage(R.string.native_gallery_delete_confirm_dialog_message);
        mAlertDialog = builder
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<ThumbnailItem> thumb = new ArrayList<ThumbnailItem>();
                        ThumbnailItem temp = mDetailPager.getCurrentThumbnail();
                        if (temp != null) {
                            mCurrentThumb = temp;
                            thumb.add(temp);
                            deleteImgs(thumb);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true).show();
    }

    /**
     * Follows the same steps as back in onEvent, so the left top button and the back key move
     * between screens in the same way.
     */
    private void barLeft1Action() {
        switch (mCurrentMode) {
            case GALLERY_MODE_ALBUM:
                if (mSelectMode) {
                    mAlbumView.exitSelectMode();
                    mSelectMode = false;
                } else {
                    mActivity.finish();
                }
                break;
            case GALLERY_MODE_PHOTOS:
                if (mSelectMode) {
                    if (null != mPhotosView) {
                        mPhotosView.exitSelectMode();
                        mSelectMode = false;
                    }
                } else {
                    loadAlbumView();
                }
                break;
            case GALLERY_MODE_DETAIL:
                if (mDetailFromAlbum) {
                    loadAlbumView();
                } else {
                    loadPhotosView(mCurrentAlbum);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the title-keyed map into a list, skips albums without photos, and sorts by Album's
     * natural ordering. A null or empty map gives an empty list, never null.
     */
    private ArrayList<Album> parseDataForAlbums(HashMap<String, Album> m) {
        ArrayList<Album> l = new ArrayList<Album>();
        if (null != m && m.size() >= 1) {
            Iterator<Map.Entry<String, Album>> iter = m.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Album> entry = iter.next();
                Album item = entry.getValue();
                if (item.photos.size() > 0) {
                    l.add(item);
                }
            }
            Collections.sort(l);
        } else {
            Log.e(TAG, "invalid HashMap");
        }
        return l;
    }

    /**
     * Debug logging of each album and its thumbnails. It stops at the first album whose photo list
     * is null.
     */
    private void printImgInfo(HashMap<String, Album> albums) {
        if (albums != null) {
            Iterator<Map.Entry<String, Album>> it = albums.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Album> entry = it.next();
                Log.i(TAG, "[1]title:"+entry.getKey());
                Album album = entry.getValue();
                Log.i(TAG, "[1]album:"+album.toString());
                if (album == null || album.photos == null) {
                    Log.i(TAG, "[1]:album or photos is null");
                    return;
                } else {
                    for (int i = 0; i < album.photos.size(); i++) {
                        ThumbnailItem thumb = album.photos.get(i);
                        Log.i(TAG, "[1]Thumbnail:"+thumb.toString());
                    }
                }
            }

        } else {
            Log.e(TAG,"[1]not item");
        }
    }

    /**
     * Removes every child view, then builds a new album grid from mAlbums. This object is
     * registered for the grid's top bar, album and thumbnail clicks, mode changes and both bottom
     * bars. The old top bar is destroyed before the new one is taken, because each child supplies
     * its own.
     */
    private void loadAlbumView() {
        removeAlbumView();
        removePhotosView();
        removeDetailPager();
        mCurrentMode = GALLERY_MODE_ALBUM;
        mAlbumView = new CusAlbumsGalleryView(mActivity, mAlbums);
        addView(mAlbumView, mParams);
        if (null != mActionBar) {
            mActionBar.destroy();
        }
        mActionBar = mAlbumView.getActionBar();
        mActionBar.setOnTopBarClickListener(this);
        mAlbumView.setOnCusAlbumClickListener(this);
        mAlbumView.setOnThumbnailListener(this);
        mAlbumView.setOnModelChangeListener(this);
        mAlbumView.getBottomConfirmBar().setOnBottomBarClickListener(this);
        mAlbumView.getBottomBar().setOnBottomBarClickListener(this);
    }

    /**
     * A null list falls back to the photo grid. Otherwise the grids are removed and a pager is
     * built on the list and positioned at mCurrentThumb, so callers set mCurrentThumb first.
     */
    private void loadDetailView(List<ThumbnailItem> data) {
        if (null == data) {
            loadPhotosView(mCurrentAlbum);
        } else {
            removeAlbumView();
            removePhotosView();
            mDetailPager = new NativeDetailViewPager(mActivity);
            mDetailPager.setOnPagerChangeListener(this);
            mDetailPager.setPagers(data);
            mDetailPager.setCurrentItem(mCurrentThumb);
            mCurrentMode = GALLERY_MODE_DETAIL;
            addView(mDetailPager, mParams);

            if (null != mActionBar) {
                mActionBar.destroy();
            }

            mActionBar = mDetailPager.getActionBar();
            mActionBar.setOnTopBarClickListener(this);
        }
    }

    /**
     * A null album falls back to the album screen; this also covers back from a detail view opened
     * without an album. Otherwise the album grid and the pager are removed, and a photo grid is
     * built and wired like the album grid, minus the album-click listener.
     */
    private void loadPhotosView(Album album) {
        if (album == null) {
            Log.e(TAG, "not have Image file");
            loadAlbumView();
        } else {
            removeAlbumView();
            removeDetailPager();
            mCurrentMode = GALLERY_MODE_PHOTOS;
            mPhotosView = new CusPhotoGalleryView(mActivity, album);
            addView(mPhotosView, mParams);
            if (null != mActionBar) {
                mActionBar.destroy();
            }
            mActionBar = mPhotosView.getActionBar();
            mActionBar.setOnTopBarClickListener(this);
            mPhotosView.setOnThumbnailClickListener(this);
            mPhotosView.setOnModelChangeListener(this);
            mPhotosView.getBottomConfirmBar().setOnBottomBarClickListener(this);
            mPhotosView.getBottomBar().setOnBottomBarClickListener(this);
        }
    }

    /**
     * The grid removers call destroy, detach the view and null the field, so that later mode
     * checks and cleanup skip it. The pager remover only detaches and nulls.
     */
    private void removeAlbumView() {
        if (mAlbumView != null) {
            mAlbumView.destroy();
            removeView(mAlbumView);
            mAlbumView = null;
        }
    }

    private void removePhotosView() {
        if (mPhotosView != null) {
            mPhotosView.destroy();
            removeView(mPhotosView);
            mPhotosView = null;
        }
    }

    private void removeDetailPager() {
        if (mDetailPager != null) {
            removeView(mDetailPager);
            mDetailPager = null;
        }
    }

    /**
     * Removes the photo grid and returns to the album screen.
     */
    private void actionBarLeftAction() {
        removePhotosView();
        loadAlbumView();
        mCurrentMode = GALLERY_MODE_ALBUM;
    }

    /**
     * Removes both grids and closes the activity.
     */
    private void actionBarRightAction() {
        removeAlbumView();
        removePhotosView();
        mActivity.finish();
    }

    /**
     * Releases the child grids and the top bar and cancels any delete task. The detail pager is
     * not touched here.
     */
    public void destroy() {
        if (mAlbumView != null) {
            mAlbumView.destroy();
        }
        if (mPhotosView != null) {
            mPhotosView.destroy();
        }
        if (mActionBar != null) {
            mActionBar.destroy();
        }
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
            mDeleteTask = null;
        }
    }

    /**
     * Reads the configuration through the stored static context: 4 columns in portrait and 6
     * otherwise.
     */
    public static int getSpanCount() {
        Configuration configuration = mContext.getResources().getConfiguration();
        int spanCount = (configuration.orientation ==
                Configuration.ORIENTATION_PORTRAIT) ?
                RECYCLER_VIEW_PORTRAIT_SPAN_COUNT_DEFAULT : RECYCLER_VIEW_LANDSCAPE_SPAN_COUNT_DEFAULT;
        return spanCount;
    }

    /**
     * Cell size is the screen width divided by the column count, minus the spacing on both sides,
     * using integer division. For example, at 1080 px in portrait, 1080 / 4 = 270, and 270 - 8 - 8
     * = 254.
     */
    public static int getItemMeasure() {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        Configuration configuration = mContext.getResources().getConfiguration();
        int screenWidth = displayMetrics.widthPixels;
        int spanCount = 0;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = RECYCLER_VIEW_PORTRAIT_SPAN_COUNT_DEFAULT;
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = RECYCLER_VIEW_LANDSCAPE_SPAN_COUNT_DEFAULT;
        }

        return screenWidth / spanCount - RECYCLER_VIEW_ITEM_SPACE_DEFAULT_PX -
        RECYCLER_VIEW_ITEM_SPACE_DEFAULT_PX;
    }

    /**
     * Spacing per side in pixels. getItemMeasure subtracts this value twice.
     */
    public static int getItemSpace() {
        return RECYCLER_VIEW_ITEM_SPACE_DEFAULT_PX;
    }


}
