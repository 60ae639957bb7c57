/*
 * Shows a camera's media files as a grid of thumbnails fetched through HttpSource, with action bar
 * tabs that switch between images and videos and a third tab that opens DownloadActivity.
 * HttpSource reports file lists and bitmaps back through the delegate methods, which feed
 * ImageAdapter; ImageAdapter keeps one list per media type plus a set of selected positions. A
 * custom touch listener replaces the grid's own click handling. A tap opens a viewer or a
 * download/view dialog, and a long press, detected by a delayed runnable, starts an action mode in
 * which dragging selects a range and scrolls near the edges. Reaching the bottom of the grid
 * requests the next page of files. onAttach must run before onCreate, because onCreate and the
 * adapter constructor read address, slot, folder and list fields from the GalleryActivity.
 */
package com.nordevik.eagle.gallery;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomProgressDialog;
import com.nordevik.eagle.MainStatus;
import com.nordevik.eagle.R;
import com.nordevik.eaglecontroller.CameraMediaInfo;
import com.nordevik.eaglecontroller.CameraMediaItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements HttpSource.Delegate to receive file lists and bitmaps, OnScrollListener to trigger
 * paging and refresh child rects, and the tab and navigation listeners to switch the adapter's
 * filter.
 */
public class ImageGridFragment extends Fragment implements  HttpSource.Delegate,OnScrollListener,ActionBar.TabListener,ActionBar.OnNavigationListener {
    private static final String TAG = ImageGridFragment.class.getName();
    public static final String TAB_TAG_VIDEO= "video";
    public static final String TAB_TAG_IMAGE = "image";
    public static final String TAB_TAG_RAW = "raw";

    private static final boolean USE_SERIAL_EXECUTOR = false;
    /**
     * mSlot holds -1 until onCreate copies the slot from the saved bundle or the activity.
     */
    private static final int DEFAULT_INVALID_VALUE = -1;
    private static final boolean LOG_DEBUG = false;
    /**
     * Largest distance, in raw screen pixels, between the down and up points for isClickItem to
     * count the gesture as a tap; the test is inclusive, so exactly 10 still counts.
     */
    private static final int TOUCH_CLICK_SAME_POINT_MAX_RANGE = 10;
    /**
     * Delay in milliseconds between ACTION_DOWN and the run of LongClickRunnable.
     */
    private static final int TOUCH_LONG_PRESS_TIMEOUT = 500;
    /**
     * Largest drift in raw pixels allowed for a long press; LongClickRunnable compares with a
     * strict less-than, so a drift of exactly 20 cancels it.
     */
    private static final int TOUCH_LONG_SAME_POINT_MAX_RANGE = 20;
    private GalleryActivity mActivity;
    OnItemClickDelegate mOnItemClickDelegate;
    /**
     * Camera address, slot and folder are used to build DCIM request URLs and every file list
     * request, and are saved and restored under the keys "ip", "slot" and "folder".
     */
    private String mAddr;
    private int mSlot = DEFAULT_INVALID_VALUE;
    private String mFolder;
    private HttpSource mHttpSource;
    private BitmapCache mThumbnailCache;
    private Bitmap mLoadingBitmap;
    private ImageAdapter mImageAdapter;
    private GridView mGridView;
    private Configuration mConfig;
    private TextView mNoMediaIndicator;
    private View mLoadingIndicator;
    private ProgressDialog mProgressDialog;
    private ActionBar mActionBar;
    private ActionBar.Tab mVideoTab;
    private ActionBar.Tab mImageTab;
    private ActionBar.Tab mRawTab;
    private ActionMode mActionMode;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    /**
     * Tag of the tab last applied; onTabSelected compares the new tab with it to decide whether
     * the open action mode must finish, and onSaveInstanceState stores it under "tab".
     */
    private String mInitTab;
    /**
     * Screen rectangle of the grid, refreshed on every ACTION_MOVE; initCurrentParameters reads
     * it, so it always reflects the last move event.
     */
    private Rect mGridViewLocationRect = new Rect();

    /**
     * Latest raw coordinates from any touch event; LongClickRunnable reads them to measure how far
     * the finger drifted from the down point.
     */
    private float mCurrentRawX;
    private float mCurrentRawY;
    /**
     * Anchor position of a long-press drag and the widest range of positions it has covered so
     * far; touchSelect uses the range to unselect items the drag has moved back over.
     */
    private int mTouchFirstSelectedPosition;
    private int mTouchMinPosition;
    private int mTouchMaxPosition;
    private ThumbnailView mTouchFirstSelectedView;
    /**
     * Raw coordinates of the last ACTION_DOWN, the reference point for both the tap and the
     * long-press distance tests.
     */
    private float mTouchDownRawX;
    private float mTouchDownRawY;
    /**
     * Set to true only by LongClickRunnable; while true with an action mode open, moves
     * drag-select and ACTION_UP skips the tap handling.
     */
    private boolean mTouchLongPress;
    /**
     * True after ACTION_UP; LongClickRunnable and touchSelect both do nothing once the finger has
     * lifted.
     */
    private boolean mTouchUp;
    /**
     * Thumbnail under the finger as resolved by initCurrentParameters, or null when none matched;
     * the down, up and move handling all read it right after resolving it.
     */
    private ThumbnailView mCurrentTouchView;
    private CustomProgressDialog mDeleteProgressDialog;

    /**
     * Bound to the main looper so LongClickRunnable runs on the UI thread, where it changes views
     * and starts the action mode.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The long-press check that is pending, if any; it is removed on ACTION_UP and before the next
     * one is posted.
     */
    private LongClickRunnable mLongRunnable;
    /**
     * The delegate is told about a tap only when no action mode is open, and before the viewer or
     * dialog for that item opens.
     */
    public void setOnItemClickDelegate(OnItemClickDelegate delegate) {
        mOnItemClickDelegate = delegate;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a GalleryActivity; any other activity fails here with a
        // ClassCastException.
        this.mActivity = (GalleryActivity) activity;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfig = newConfig;
    }

    /**
     * Wraps the deletion done by DeleteCameraFilesTask with UI: a spinner dialog while it runs,
     * progress text, a cancel button, and a list reload afterwards.
     */
    private class DeleteFileTask extends DeleteCameraFilesTask
    {

        public DeleteFileTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A false result leaves the list and the selection untouched. On success the file list
            // is requested again from offset 0 with the current count as its size, and the type
            // lists are cleared so the reply, appended through onMediaItemListLoaded, rebuilds
            // them without the deleted files.
            if (result == false) {
                Toast.makeText(mActivity, getString(R.string.gallery_msg_cannot_delete_files),
                        Toast.LENGTH_SHORT).show();
            }else{
                mHttpSource.loadFileListAsync(mFolder, 0, mImageAdapter.getCount(),mImageAdapter.getFilter());
                mImageAdapter.clearData();
                mGridView.setAdapter(mImageAdapter);
                // Finishing the action mode runs onDestroyActionMode, which clears the selection
                // set whose positions no longer match the reloaded list.
                mActionMode.finish();
            }

            // Dismissed on both the failure and the success path.
            mDeleteProgressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDeleteProgressDialog.setTitle(R.string.dialog_msg_title_deleting);
            mDeleteProgressDialog.setMessage(getString(R.string.gallery_msg_deleting_camera_file_3dot));
            // The cancel button stops the task with interrupt and then runs the same reload as a
            // success, so files removed before the cancel disappear from the grid.
            mDeleteProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    mDeleteProgressDialog.dismiss();
                    mHttpSource.loadFileListAsync(mFolder, 0, mImageAdapter.getCount(),mImageAdapter.getFilter());
                    mImageAdapter.clearData();
                    mGridView.setAdapter(mImageAdapter);
                    mActionMode.finish();
                }
            });
            mDeleteProgressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Builds the base message, then adds the formatted "n of m" text from values[0] and
            // values[1] only when exactly two values arrive; any other count shows the base text
            // alone.
            String msg = getString(R.string.gallery_msg_deleting_camera_file_3dot) + "\n  ";
            if(values.length ==2) {
                msg += String.format(getString(R.string.gallery_download_n_of_n_file), values[0], values[1]);
            }
            mDeleteProgressDialog.setMessage(msg);
            super.onProgressUpdate(values);
        }
    }

    /**
     * Holds bytes with their valid length. The two-argument constructor keeps a copy of the first
     * len bytes, so later writes to the caller's array don't reach it; the no-argument form
     * allocates BUFF_MAX bytes and sets len to 0.
     */
    public class NetBuff {
        public static final int BUFF_MAX = 2048;
        byte[] buf;
        int len;

        public NetBuff(byte[] buf, int len) {
            // Arrays.copyOf pads with zeros when len exceeds buf.length and throws
            // NegativeArraySizeException for a negative len.
            this.buf = Arrays.copyOf(buf, len);
            this.len = len;
        }

        public NetBuff() {
            buf = new byte[BUFF_MAX];
            len = 0;
        }
    }



    /**
     * Restores each setting from the bundle and falls back to the activity's field for any key
     * that is missing, then builds the HttpSource and adapter and requests the first page of
     * files.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

         if (bundle != null) {
             mAddr = bundle.getString("ip");
             if(mAddr == null) {
                 mAddr = mActivity.mAddr;
             }
             // The activity's slot is used only when the "slot" key is absent from the bundle.
             this.mSlot = bundle.getInt("slot", mActivity.mSlot);
             mFolder = bundle.getString("folder");
             if(mFolder == null) {
                 mFolder = mActivity.mFolder;
             }
             this.mInitTab = bundle.getString("tab");
        } else {
            mAddr = mActivity.mAddr;
            this.mSlot = mActivity.mSlot;
             this.mFolder = mActivity.mFolder;
             // Without saved state the starting tab comes from the activity's mContent.
             this.mInitTab = mActivity.mContent;
        }


        mLoadingBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.photo_loading);
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        // Thumbnails share the cache returned by BitmapCache.getBitmapCache;
        // onMediaItemBitmapLoaded adds to it keyed by file name.
        mThumbnailCache = BitmapCache.getBitmapCache(mActivity);

         // mHttpSource must exist before setDataSource, because that method requests a bitmap
         // through it for each item; the list passed here is empty, so the call only clears the
         // type lists.
         mHttpSource = new HttpSource(mAddr, mSlot);
        mHttpSource.setDownloadFullList(true);
         mImageAdapter = new ImageAdapter(mActivity);
        mImageAdapter.setDataSource(new ArrayList<CameraMediaItem>());
        mHttpSource.setBitmapCache(mThumbnailCache);
        mHttpSource.setLoadingBitmap(mLoadingBitmap);
        // The delegate is registered before the first loadFileListAsync so that reply reaches
        // onMediaItemListLoaded.
        mHttpSource.setMediaItemListDelegate(this);
        mHttpSource.setImageSize(mImageThumbSize, mImageThumbSize);
        // First page: offset 0, 30 items, filter 1, the FILTER_IMAGE value; later calls pass the
        // adapter's count as the offset.
        mHttpSource.loadFileListAsync(mFolder, 0, 30, 1);
        mHttpSource.setDecodeQueueSizeHint(30);
        // The action bar is fetched here because onCreateView adds the three tabs to it.
        mActionBar = mActivity.getActionBar();

    }

    /**
     * Writes the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ip", mAddr);
        outState.putString("folder", mFolder);
        outState.putInt("slot", mSlot);
        outState.putString("tab", mInitTab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.gridview_fragment2, container, false);
        mNoMediaIndicator = (TextView) v.findViewById(R.id.noImageMediaView);
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Not cancellable by the back key, so the delete dialog closes only through its cancel
        // button or when the task finishes.
        mDeleteProgressDialog = new CustomProgressDialog(mActivity,R.style.AlertDialogCustom);
        mDeleteProgressDialog.setCancelable(false);
        mDeleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        TextView tvLoadingText = (TextView) v.findViewById(R.id.loading_textview);
        tvLoadingText.setTypeface(Typeface.DEFAULT);
        mGridView = (GridView) v.findViewById(R.id.gridview);

        mGridView.setAdapter(mImageAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnTouchListener(mGridTouchListener);
        // After each layout, works out how many thumbnails fit. For a 1080 by 1600 grid with 200
        // px thumbnails and 10 px spacing, the integer division gives 1080 / 210 = 5 columns and
        // 1600 / 210 = 7 rows. The values are written only when both are positive and one of them
        // changed. They set the adapter's initial limit and the page size used in onScroll and
        // setFilter.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int columnWidth = (int) Math
                                .floor(mGridView.getWidth()
                                        / (mImageThumbSize + mImageThumbSpacing));
                        int rowHeight = (int) Math
                                .floor(mGridView.getHeight()
                                        / (mImageThumbSize + mImageThumbSpacing));
                        if (columnWidth > 0 && rowHeight > 0) {
                            if(mImageAdapter.getNumColumns() != columnWidth
                                    || mImageAdapter.getNumRows() != rowHeight ) {
                                mImageAdapter.setNumColumns(columnWidth);
                                mImageAdapter.setNumRows(rowHeight);
                            }

                        }
                    }
                });

        mLoadingIndicator = v.findViewById(R.id.loading_indicator);

        // Each tab gets a tag, which onTabSelected matches case-insensitively to choose the filter
        // or open DownloadActivity.
        mVideoTab = mActionBar.newTab().setText(R.string.gallery_tag_title_video)
                .setTabListener(this);
        mVideoTab.setTag(TAB_TAG_VIDEO);
        mActionBar.addTab(mVideoTab);

        this.mImageTab = mActionBar.newTab().setText(R.string.gallery_tag_title_image)
                .setTabListener(this);
        mImageTab.setTag(TAB_TAG_IMAGE);
        mActionBar.addTab(mImageTab);

        mRawTab = mActionBar.newTab().setText(R.string.gallery_tag_title_download)
                .setTabListener(this);
        mRawTab.setTag(TAB_TAG_RAW);
        mActionBar.addTab(mRawTab);

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        // Tab navigation mode makes the three tabs visible, and selecting one calls onTabSelected.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);



        return v;
    }

    /**
     * The count is the size of the selection set, so it includes selected positions that are
     * scrolled out of view.
     */
    private void updateActionModeTitle() {
        mActionMode.setTitle(String.format(getString(R.string.gallery_selected_n_file),mImageAdapter.getSelections().size()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the HttpSource built in onCreate; the null check covers a fragment destroyed
        // before onCreate assigned it.
        if (mHttpSource != null) {
            mHttpSource.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing the action mode clears the selection through onDestroyActionMode, so no
        // selection survives a pause.
        if (this.mActionMode != null)
            this.mActionMode.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the grid ask the adapter again for its count and views, which also refreshes the
        // no-media indicator.
        mImageAdapter.notifyDataSetChanged();

        mConfig = mActivity.getResources().getConfiguration();
        mInitTab = this.mActivity.mContent;
        // The starting tab is read again from the activity. "image" in any case selects the image
        // tab; every other value, including "raw", selects the video tab. selectTab calls
        // onTabSelected, which sets the adapter's filter.
        if(mInitTab.equalsIgnoreCase(TAB_TAG_IMAGE)) {
            this.mActionBar.selectTab(this.mImageTab);
        } else {
            this.mActionBar.selectTab(this.mVideoTab);
        }

    }




    private void ShowTipToast(int id) {
        Toast.makeText(mActivity, id, Toast.LENGTH_SHORT).show();
    }


    /**
     * Returns false for down, up and ordinary moves, so the GridView still scrolls and handles
     * those events itself. Only a move during a long-press selection returns true, which consumes
     * it so the grid doesn't scroll with the finger; scrolling then comes only from the edge
     * zones.
     */
    private View.OnTouchListener mGridTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float x = event.getRawX();
            float y = event.getRawY();
            mCurrentRawX = x;
            mCurrentRawY = y;
            switch (action){
                // Resets the gesture state, resolves the thumbnail under the finger and schedules
                // the long-press check for it; with no thumbnail under the finger the scheduled
                // runnable does nothing.
                case MotionEvent.ACTION_DOWN:
                      mTouchUp = false;
                      mTouchDownRawX = x;
                      mTouchDownRawY = y;
                      mTouchLongPress = false;
                      initCurrentParameters(x,y);
                      checkFroLongClick(mCurrentTouchView);
                      return false;

                // Cancels a long press that hasn't fired yet. When none fired, the view is
                // resolved again at the up point and the gesture is tested as a tap.
                case MotionEvent.ACTION_UP:
                      mTouchUp = true;
                      if(mLongRunnable!=null){
                          mHandler.removeCallbacks(mLongRunnable);
                      }
                      if(!mTouchLongPress){
                          initCurrentParameters(x,y);
                          checkForClick(x, y, mCurrentTouchView);
                      }
                      return false;
                case MotionEvent.ACTION_MOVE:
                    // The rectangle is refreshed before the edge test and before touchSelect,
                    // because initCurrentParameters compares the finger position with it.
                    mGridView.getGlobalVisibleRect(mGridViewLocationRect);
                    if(mActionMode!=null&&mTouchLongPress){
                           // The edge zones are the 200 px bands inside the top and bottom of the
                           // grid. Near the bottom the grid scrolls so the item two rows below the
                           // first visible one reaches the top within 500 ms; near the top it
                           // scrolls two rows back within 2000 ms. With 4 columns and first
                           // visible position 12, that is position 20 or 4.
                           if(!(y>(mGridViewLocationRect.top+200) && y<(mGridViewLocationRect.bottom-200))){ //edge
                               if( y>(mGridViewLocationRect.bottom-200)){
                                   mGridView.smoothScrollToPositionFromTop(mGridView.getFirstVisiblePosition()+mGridView.getNumColumns()*2, 1,500);
                               } else if(y < (mGridViewLocationRect.top+200)){
                                   mGridView.smoothScrollToPositionFromTop(mGridView.getFirstVisiblePosition()-mGridView.getNumColumns()*2, 1,2000);
                               }
                           }
                           // After any edge scroll, the selection range is extended or shrunk to
                           // the item now under the finger.
                           touchSelect(x,y);
                           return true;
                    }
                    return false;

            }

            return false;
        }
    };

    /**
     * Selects every visible position between the anchor and the current item, inclusive in both
     * directions. Positions outside that span but inside the widest span this drag has reached get
     * unselected, so dragging back shrinks the selection. Example: anchor 5, drag to 12 gives
     * 5..12 selected; back to 8 selects 5..8 and unselects 9..12. Only on-screen children are
     * updated, and off-screen positions keep their state.
     */
    private void touchSelect(float x,float y){
           if(mActionMode==null||!mTouchLongPress||mTouchUp){
               return;
           }
        initCurrentParameters(x,y);
        if(mCurrentTouchView==null){
            return;
        }
        int firstSelectViewPos = mTouchFirstSelectedPosition;
        int currentSelectViewPos = mCurrentTouchView.getPositionInParent();
        int min = (firstSelectViewPos<=currentSelectViewPos)?firstSelectViewPos:currentSelectViewPos;
        int max = (firstSelectViewPos>=currentSelectViewPos)?firstSelectViewPos:currentSelectViewPos;
        // The stored min and max only ever widen during one drag; LongClickRunnable resets both to
        // the anchor.
        mTouchMinPosition = mTouchMinPosition>min?min:mTouchMinPosition;
        mTouchMaxPosition = mTouchMaxPosition<max?max:mTouchMaxPosition;

        for(int i =0;i<mGridView.getChildCount();i++){
            ThumbnailView child = (ThumbnailView) mGridView.getChildAt(i);
            int pos = child.getPositionInParent();
            if(pos>=min&&pos<=max){
                mImageAdapter.selectItem(pos,true);
                if (child instanceof Checkable) {
                    child.setChecked(true);
                }
                updateActionModeTitle();
            }else if(pos>=mTouchMinPosition&&pos<=mTouchMaxPosition){
                mImageAdapter.selectItem(pos,false);
                if (child instanceof Checkable) {
                    child.setChecked(false);
                }
                updateActionModeTitle();
            }
            }
        }

    /**
     * Looks for the first child for which same(rawX, rawY) returns true, while remembering the
     * child that holds the last visible position. Outside a long-press selection the result is
     * simply that child or null. During a selection, points off the grid and empty space after the
     * final item are mapped to a nearby item, so a drag can keep extending the range.
     */
    private void initCurrentParameters(float rawX,float rawY){
        boolean found = false;
        ThumbnailView lastView = null;
        for(int i =0;i<mGridView.getChildCount();i++) {
            ThumbnailView child = (ThumbnailView) mGridView.getChildAt(i);
            // The child at the last visible position is noted in case the point lands in empty
            // space after the last item.
            if(child.getPositionInParent()==mGridView.getLastVisiblePosition()){
                lastView = child;
            }
            if(child.same(rawX,rawY)){
               found = true;
               mCurrentTouchView = child;
               break;
            }
        }
       // Without an open action mode and a long press, no fallback mapping applies.
       if(mActionMode==null||!mTouchLongPress){
           if(!found){
               mCurrentTouchView = null;
           }
           return;
       }
       // A point below the grid maps to the last visible child, and a point above it maps to the
       // last child of the first visible row, at index numColumns - 1. A point beside the grid,
       // between its top and bottom, leaves the previous view in place.
       if(!mGridViewLocationRect.contains((int)rawX,(int)rawY)&&!found){
           if(rawY>mGridViewLocationRect.bottom){
               mCurrentTouchView= (ThumbnailView) mGridView.getChildAt(mGridView.getChildCount()-1);
           }else if(rawY<mGridViewLocationRect.top){
               mCurrentTouchView = (ThumbnailView) mGridView.getChildAt(mGridView.getNumColumns()-1);
           }
           return;
       }
       // Inside the grid with no hit, the last item is used only when it is the final item of the
       // whole list and the point lies to its right at or below its top, or below its bottom.
       if(mGridViewLocationRect.contains((int)rawX,(int)rawY)&&!found){
            if(lastView!=null&&
                    mGridView.getLastVisiblePosition()==mImageAdapter.getCount()-1){
                Rect lastItemRect = lastView.getRect();
                if((rawX>lastItemRect.right&&rawY>lastItemRect.top)||
                        rawY>lastItemRect.bottom){
                    mCurrentTouchView = lastView;
                    return;
                }
            }
        }
        if(!found){
            mCurrentTouchView = null;
        }
    }


    /**
     * Tests the straight-line distance between the up and down points. Down at (100,100) and up at
     * (106,108) gives exactly 10, a tap; up at (107,108) gives about 10.6, not a tap. A null view
     * or a view with position -1 never counts.
     */
    private boolean isClickItem(float x,float y,ThumbnailView view){
        float distanceX = x - mTouchDownRawX;
        float distanceY = y - mTouchDownRawY;
        double distance = Math.sqrt(distanceX*distanceX+distanceY*distanceY);
        return distance<=TOUCH_CLICK_SAME_POINT_MAX_RANGE && view != null && view.getPositionInParent()!=-1;

    }

   /**
    * In selection mode a tap toggles the item's selection. Otherwise it informs the delegate and
    * opens the item by its type.
    */
   private void checkForClick(float x, float y,ThumbnailView view){
       if(isClickItem(x,y,view)&&mImageAdapter!=null&&view!=null){
           final int position = view.getPositionInParent();
           final CameraMediaItem item = (CameraMediaItem) mImageAdapter.getItem(position);

           // While the action mode is open, a tap only toggles selection and never opens an item.
           if (mActionMode != null) {
               if (mImageAdapter.getSelections().contains(position)) {
                   mImageAdapter.selectItem(position, false);
                   if (view instanceof Checkable) {
                       view.setChecked(false);
                   }
               } else {
                   mImageAdapter.selectItem(position, true);
                   if (view instanceof Checkable) {
                       view.setChecked(true);
                   }
               }
               updateActionModeTitle();
               return;
           }

           if (mOnItemClickDelegate != null) {
               mOnItemClickDelegate.onItemClick(item, position);
           }

           // media types: 1 = image, 2 = video, 4 = raw
           if (item.getType() == 1 || item.getType() == 4) {
               Log.d(TAG, "raw or image click");
               // Images and raw files open DetailedImageActivity2 with the item's DCIM URL as data
               // plus address, position and slot extras; the "mediaType" extra tells the two
               // apart.
               Intent intent = new Intent(mActivity, DetailedImageActivity2.class);
               intent.setData(Uri.parse(ServerUriUtil.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false)));
               intent.putExtra("ip", mAddr);
               intent.putExtra("position", position);
               intent.putExtra("slot", mSlot);
               if (item.getType() == 1) {
                   intent.putExtra("mediaType", "image");
               } else {
                   intent.putExtra("mediaType", "raw");
               }
               mActivity.startActivity(intent);
           } else if (item.getType() == 2) {
               Resources res = getResources();
               String msg_down = res.getString(R.string.alert_action_download);
               String msg_info = res.getString(R.string.alert_msg_download_view_or_down);
               String msg_can = res.getString(R.string.alert_action_view);

               new CustomDialogBuilder(mActivity, R.style.AlertDialogCustom).
                       setMessage(msg_info)
                       .setPositiveButton(msg_down,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       ArrayList<CameraMediaItem> toBeDownList = new ArrayList<CameraMediaItem>(1);
                                       toBeDownList.add(item);
                                       // The items to download travel to DownloadActivity through
                                       // the shared MainStatus object, not through intent extras.
                                       MainStatus status = MainStatus.getSharedMainStatus();
                                       status.setMediaItemToBeDownload(toBeDownList);
                                       Intent intent = new Intent(mActivity, DownloadActivity.class);
                                       mActivity.startActivity(intent);
                                       dialog.dismiss();
                                   }
                               })
                       .setNegativeButton(msg_can, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {

                               Intent intent = new Intent(mActivity, MoviePlayerActivity.class);
                               intent.setDataAndType(Uri.parse(ServerUriUtil.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false)), item.getMime());
                               mActivity.startActivity(intent);
                               dialog.dismiss();
                           }
                       })
                       .show();
           }
       }
   }

    /**
     * Any earlier pending check is removed first, so at most one long-press runnable is pending
     * per gesture. The new one runs TOUCH_LONG_PRESS_TIMEOUT ms later.
     */
    private void checkFroLongClick(ThumbnailView view){
        if(mLongRunnable!=null){
            mHandler.removeCallbacks(mLongRunnable);
        }
        mLongRunnable = new LongClickRunnable(view);
        mHandler.postDelayed(mLongRunnable,TOUCH_LONG_PRESS_TIMEOUT);
    }



    /**
     * Implemented by whoever wants to hear of item taps outside selection mode; see
     * setOnItemClickDelegate.
     */
    public interface OnItemClickDelegate {
        public void onItemClick(CameraMediaItem item, int position);
    }

    @Override
    public void onFolderListLoaded(ArrayList<MediaFolder> folderlist) {

    }

    @Override
    public void onMediaItemListLoaded(ArrayList<CameraMediaItem> mediaItemList) {
        // The loading indicator is hidden even when the list is null. A non-null list is appended,
        // with duplicates skipped and sorting done in appendData, and the grid is told to redraw.
        mLoadingIndicator.setVisibility(View.GONE);
        if(mediaItemList!= null) {
            mLoadingIndicator.setVisibility(View.GONE);
            mImageAdapter.appendData(mediaItemList);
            mImageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMediaItemBitmapLoaded(CameraMediaItem mediaItem, Bitmap bmp) {
        // Stores the bitmap under the item's file name, then invalidateViews redraws the visible
        // thumbnails so they can show it.
        mThumbnailCache.addBitmapToCache(mediaItem.getFileName(), bmp);
        mGridView.invalidateViews();
    }




    /**
     * Bottom edge of the last child when the last page request was made, so repeated scroll
     * callbacks at the same position don't request the same page again; it resets to 0 while the
     * last view is still loading.
     */
    private int mLastBottomMarker = 0;
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // During a drag selection, each visible child's rect is refreshed on every scroll
        // callback, because the children move under the finger.
        if(mActionMode!=null&&mTouchLongPress) {
            for (int i = 0; i < mGridView.getChildCount(); i++) {
                ThumbnailView child = (ThumbnailView) mGridView.getChildAt(i);
                child.requestRect();
            }
        }


        // Paging runs only when the adapter's last item is visible and the grid has children.
        if(view.getLastVisiblePosition() == totalItemCount - 1  && view.getChildCount() > 0 && view.getChildAt(view.getChildCount()-1) != null)
        {
            View lastView = view.getChildAt(view.getChildCount()-1);
            int lastChildBottom = lastView.getBottom();
            int listBottom = view.getScrollY() + view.getListPaddingBottom() + view.getHeight();

            if( lastView instanceof HttpSource.LoadingView) {
                HttpSource.LoadingView loadingView = (HttpSource.LoadingView)  lastView;
                // An unloaded last view shows the loading indicator and resets the marker, so the
                // page after it is requested once the view has loaded.
                if(!loadingView.isLoaded()) {
                    mLastBottomMarker = 0;
                    mLoadingIndicator.setVisibility(View.VISIBLE);
                } else {

                    mLoadingIndicator.setVisibility(View.GONE);
                    if (lastChildBottom <= listBottom) {
                        if(mLastBottomMarker != lastChildBottom) {
                            // Page size starts at one screen of thumbnails and grows by count mod
                            // n. With 4 rows by 5 columns, n is 20; with 47 items loaded, (47 +
                            // 20) % 20 is 7, so 27 items are requested starting at offset 47.
                            int n = mImageAdapter.getNumRows() * mImageAdapter.getNumColumns();

                            // Zero means the grid has not been measured yet; nothing is requested
                            // and the marker stays unchanged, so a later scroll tries again. The
                            // check also keeps the modulo below from dividing by zero.
                            if (n == 0) {
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                                Log.e(TAG, "fxxk!!!");
                            } else {

                                n = n + (mImageAdapter.getCount() + n) % n;
                                // No request is made while a list load is in progress, but the
                                // marker is still updated, so this same bottom position won't
                                // trigger a request until it changes.
                                if (!mHttpSource.isLoadingaList()) {
                                    mHttpSource.loadFileListAsync(mFolder, mImageAdapter.getCount(), n, mImageAdapter.getFilter());
                                }
                                mLastBottomMarker = lastChildBottom;

                            }

                        }

                    } else {
                        // While the last child reaches below the visible bottom, the marker
                        // follows its bottom edge.
                        mLastBottomMarker = lastChildBottom;
                    }
                }
            }
        }

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
            int count = view.getAdapter().getCount();

            // When scrolling stops, every visible child's rect is refreshed to match its final
            // position.
            if(scrollState==OnScrollListener.SCROLL_STATE_IDLE){
                for(int i =0;i<mGridView.getChildCount();i++) {
                    ThumbnailView child = (ThumbnailView) mGridView.getChildAt(i);
                    child.requestRect();
                }
            }


            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE &&
                    view.getLastVisiblePosition() == count - 1  && view.getChildCount() > 0 && view.getChildAt(view.getChildCount()-1) != null)
            {
                View lastView = view.getChildAt(view.getChildCount()-1);
                int lastChildBottom = lastView.getBottom();
                int listBottom = view.getScrollY() + view.getListPaddingBottom() + view.getHeight();

                if (lastChildBottom <= listBottom)
                {
                    if( lastView instanceof HttpSource.LoadingView ) {
                        HttpSource.LoadingView loadingView = (HttpSource.LoadingView)  lastView;
                        if (loadingView.isLoaded()){
                        }
                    }

                }
            }
    }

    /**
     * Keeps one list per media type, and mFilter chooses which list the grid shows. Any filter
     * value other than the three single types falls back to the activity's mList. Selection is
     * stored as a set of adapter positions, and an optional reverse order maps a position p to
     * size - 1 - p.
     */
    class ImageAdapter extends BaseAdapter {
        private Context mCtx;
        private Set<Integer> mSelection;

        private ArrayList<CameraMediaItem> mList;
        private Bitmap mVideoIcon;
        private Bitmap mRawIcon;

        /**
         * With mLimit false, getCount sets mLimitedCount to the full size of the filtered list.
         */
        private boolean mLimit = false;
        private boolean mNeedSort = true;
        private int mLimitedCount = 0;

        private int mNumRows = 0;
        private int mNumColumns = 0;
        public static final int ORDER_NORMAL = 1;
        public static final int ORDER_REVERSE = 2;
        private int mOrder = ORDER_NORMAL;
        /**
         * The filter values equal the item types 1, 2 and 4 and are bit flags; FILTER_ALL is 7,
         * which getMediaList maps to mList.
         */
        public static final int FILTER_IMAGE = 1;
        public static final int FILTER_VIDEO = 2;
        public static final int FILTER_RAW = 4;
        public static final int FILTER_ALL = FILTER_IMAGE|FILTER_VIDEO|FILTER_RAW;
        private int mFilter = FILTER_IMAGE;


        private ArrayList<CameraMediaItem> mVideoList;
        private ArrayList<CameraMediaItem> mImageList;
        private ArrayList<CameraMediaItem> mRawList;

        /**
         * Clears only the three type lists; mList and the selection set are left as they are.
         */
        public void clearData(){
            mVideoList.clear();
            mImageList.clear();
            mRawList.clear();
        }

        public void clearSelection(){
            mSelection.clear();
            notifyDataSetChanged();
        }
        /**
         * Set semantics make selecting a position twice harmless, and remove takes the boxed
         * Integer, so it removes by value, not by index.
         */
        public void selectItem(int pos, boolean select){
            if (select) {
                mSelection.add(pos);
            } else {
                mSelection.remove(pos);
            }
        }


        public void setNeedSort(boolean need) {
            mNeedSort = need;
        }

        public Set<Integer> getSelections() {
            return mSelection;
        }

        /**
         * Reads mActivity.mList, so the adapter can only be built after onAttach. The type lists
         * come from MediaList.getMediaList with the keys shown.
         */
        public ImageAdapter(Context context) {
            mCtx = context;
            mSelection = new HashSet<Integer>();
            mVideoIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_video);
            mRawIcon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_raw);
            mVideoList = MediaList.getMediaList(1);
            mImageList = MediaList.getMediaList(0);
            mRawList = MediaList.getMediaList(4);
            mList = mActivity.mList;
        }


        /**
         * Replaces the type lists with the given items and requests a thumbnail for each; items of
         * any other type are dropped. The three lists are then sorted when mNeedSort is set.
         */
        public void setDataSource(ArrayList<CameraMediaItem> dataSourceList) {
            clearData();
            for(CameraMediaItem item:dataSourceList ){
                if (item.getType() == 1) {
                    mImageList.add(item);
                    mHttpSource.loadBitmap(item, true);
                }else if (item.getType() == 2) {
                    mVideoList.add(item);
                    mHttpSource.loadBitmap(item, true);
                }
                else if(item.getType()==4) {
                    mRawList.add(item);
                    mHttpSource.loadBitmap(item, true);
                }
            }
            if (mNeedSort) {
                Collections.sort(mImageList, new MediaItemComparable());
                Collections.sort(mVideoList, new MediaItemComparable());
                Collections.sort(mRawList, new MediaItemComparable());
            }
        }

        /**
         * Sorts the incoming batch, adds only items not already in their type list, which contains
         * checks by equals, and requests thumbnails only for the new ones. All three lists are
         * then sorted again so the combined order matches the comparator.
         */
        public void appendData(ArrayList<CameraMediaItem> dataSourceList) {
            if (mNeedSort) {
                Collections.sort(dataSourceList, new MediaItemComparable());
            }
            for(CameraMediaItem item:dataSourceList ){
                if (item.getType() == 1) {
                    if (!mImageList.contains(item)) {
                        mImageList.add(item);
                        mHttpSource.loadBitmap(item, true);
                    }
                }else if (item.getType() == 2) {
                    if(!mVideoList.contains(item)) {
                        mVideoList.add(item);
                        mHttpSource.loadBitmap(item, true);
                    }
                }else if(item.getType()==4) {
                    if(!mRawList.contains(item)) {
                        mRawList.add(item);
                        mHttpSource.loadBitmap(item, true);
                    }
                }
            }
            if(dataSourceList.size()==0){
            }

            if (mNeedSort) {
                Collections.sort(mImageList, new MediaItemComparable());
                Collections.sort(mVideoList, new MediaItemComparable());
                Collections.sort(mRawList, new MediaItemComparable());
            }
        }

        public void setOrder(int order) {
            this.mOrder = order;
            notifyDataSetChanged();
        }

        /**
         * One page means mNumRows rows, so factor pages become factor times mNumRows rows.
         */
        public void loadMorePages(int factor) {
            loadMoreRows(this.mNumRows * factor);
        }
        /**
         * Grows the limit by factor rows, rounds up to a whole row and clamps to the list size.
         * With 4 columns, a limit of 10 and factor 3 gives 22, rounded to 24, then clamped to 20
         * if the list holds 20. The grid is notified only when the limit changed.
         */
        public void loadMoreRows(int factor) {
            int last = this.mLimitedCount;
            int count = computeCount(mFilter);

            mLimitedCount += mNumColumns * factor;
            if (mLimitedCount % mNumColumns != 0) {
                mLimitedCount += mNumColumns - (mLimitedCount % mNumColumns);
            }
            mLimitedCount = mLimitedCount > count ? count : mLimitedCount;
            if(last!=mLimitedCount){
                notifyDataSetChanged();
            }
        }

        /**
         * A null list counts as empty.
         */
        private int computeCount(int s) {
            ArrayList<CameraMediaItem> list = getMediaList(s);
            return list == null ? 0 : list.size();
        }

        private ArrayList<CameraMediaItem> getMediaList(int s) {
            return s ==FILTER_IMAGE ? this.mImageList : (s ==FILTER_VIDEO? mVideoList : (s== FILTER_RAW? mRawList : mList));
        }


        /**
         * The first call after measuring sets the limit to two screens, for example 4 rows by 5
         * columns gives 40. It is then clamped to the list size, or with mLimit false simply set
         * to it. The call also updates the empty-state text: with no items, and the loading
         * indicator not shown, a message for the current filter appears; otherwise the text is
         * hidden.
         */
        @Override
        public int getCount() {
            if (mLimitedCount == 0 && mNumRows!=0 && mNumColumns!=0) {
                mLimitedCount = mNumRows * 2 * mNumColumns;
            }
            int count = computeCount(mFilter);
            if (mLimit) {
                mLimitedCount = mLimitedCount > count ? count : mLimitedCount;
            } else {
                mLimitedCount = count;
            }

            if (mLimitedCount == 0) {
                if ((mLoadingIndicator != null && !mLoadingIndicator.isShown())) {
                    if( mFilter == FILTER_IMAGE) {
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_photos);
                    } else if( mFilter == FILTER_VIDEO ) {
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_videos);
                    } else if (mFilter == FILTER_RAW) {
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_raw_files);
                    }
                    else {
                        mNoMediaIndicator.setText(R.string.gallery_no_media_indicator_no_media_files);
                    }
                    mNoMediaIndicator.setVisibility(View.VISIBLE);
                } else {
                    mNoMediaIndicator.setVisibility(View.GONE);
                }
            } else {
                mNoMediaIndicator.setVisibility(View.GONE);
            }
            return mLimitedCount;
        }

        @Override
        public Object getItem(int position) {

            // In reverse order, position p reads index size - 1 - p, clamped at 0; with 10 items,
            // position 3 reads index 6. In normal order the position is used directly, and an
            // index past the end makes ArrayList.get throw.
            ArrayList<CameraMediaItem> list = getMediaList(mFilter);

            if (this.mOrder == ORDER_REVERSE) {
                if(list != null) {
                    position = list.size() - 1 - position;
                }
                position = position < 0 ? 0: position;
            }

            return (list == null) ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids change whenever items are inserted before it.
            return (long) position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailView imageView;
            ArrayList<CameraMediaItem> list = getMediaList(mFilter);

            // A null list returns no view at all.
            if(list == null)
                return null;

            if (this.mOrder == ORDER_REVERSE) {
                position = list.size() - 1 - position;
                position = position < 0 ? 0: position;
            }

            CameraMediaItem item = list.get(position);
            // New thumbnails are registered with HttpSource through addNewLoadingView; recycled
            // ones are reused as they are.
            if (convertView == null) {
                imageView = new ThumbnailView(mCtx);
                mHttpSource.addNewLoadingView(imageView, item);
            } else {
                imageView = (ThumbnailView) convertView;
            }
            // This check uses the position the recycled view held before; the check further down,
            // against the new position, decides the final checked state.
            if (this.mSelection.contains(imageView.getPositionInParent())) {


                imageView.setChecked(true);
            }
            // The position is stored after the reverse mapping; the touch code and the selection
            // use it through getPositionInParent.
            imageView.setPositionInParent(position);
            // For videos, resolution and duration come from CacheMediaInfo. When they are not
            // cached yet, the labels are cleared and a load is started whose listener calls
            // notifyDataSetChanged, so getView runs again and fills them in.
            if(item.getType()==2){
                if (item.mInfo==null) {
                    CameraMediaInfo mediaInfo =  CacheMediaInfo.getCameraMediaInfo(item);
                    item.mInfo = mediaInfo;
                }
                if (item.mInfo!=null) {
                    imageView.setVideoSizeAndLength(item.mInfo.resolutionText(), item.mInfo.durationText());
                } else {
                    imageView.setVideoSizeAndLength(null,null);
                    CacheMediaInfo.loadCameraMediaInfoMap(item, new CacheMediaInfo.MediaInfoListener() {
                        @Override
                        public void OnLoad() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }else {
                imageView.setVideoIndicator(null);
                imageView.setVideoSizeAndLength(null,null);
            }
            if(item.getType() == 4) {
                imageView.setRawIndicator(mRawIcon);
            } else {
                imageView.setRawIndicator(null);
            }
            // The checked state always follows the selection set at the view's new position,
            // overriding whatever a recycled view showed.
            if (this.mSelection.contains(position)) {
                imageView.setChecked(true);
            } else {
                imageView.setChecked(false);
            }

            // Each bound view asks HttpSource for its item's bitmap; onMediaItemBitmapLoaded
            // caches results and redraws the grid.
            mHttpSource.loadBitmapToView(item, imageView, true);


            imageView.getRect();
            return imageView;
        }

        /**
         * Row and column counts are written by the global layout listener in onCreateView and read
         * for the initial limit and page sizes.
         */
        public void setNumColumns(int numColumns) {
            this.mNumColumns = numColumns;
        }
        public void setNumRows(int numRows) {
            this.mNumRows = numRows;
        }

        public int getNumRows() {
            return mNumRows;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        /**
         * Switches the shown list and resets the limit so getCount recomputes it. When the new
         * filter has no items, a page is requested from offset 0 and the loading indicator is
         * shown. The page size is one screen, or 30 before layout, rounded by n * ((count + n) /
         * n); with count 0 that is n, for example 20.
         */
        public void setFilter(int filter) {
            this.mFilter = filter;
            this.mLimitedCount = 0;
            if (this.getCount() == 0) {
                int n = mImageAdapter.getNumRows() * mImageAdapter.getNumColumns();n=(n==0)?30:n;
                n = n * ((mImageAdapter.getCount() + n) / n);
                mLoadingIndicator.setVisibility(View.VISIBLE);
                mHttpSource.loadFileListAsync(mFolder, this.getCount(), n, mImageAdapter.getFilter());
            }
            notifyDataSetChanged();
        }

        public int getFilter() {
            return mFilter;
        }
    }

    /**
     * Sorts newest first by a key built from the first 3 characters of the folder name and
     * characters 4 to 7 of the file name, compared in reverse. Folder "100ABCDE" with file
     * "IMG_0042.JPG" gives "1000042", and folder "101ABCDE" with "IMG_0001.JPG" gives "1010001",
     * which sorts first. Shorter names throw StringIndexOutOfBoundsException.
     */
    public static class MediaItemComparable implements Comparator<CameraMediaItem> {


        @Override
        public int compare(CameraMediaItem lhs, CameraMediaItem rhs) {

            String ls = lhs.getFolderName().substring(0,3) + lhs.getFileName().substring(4,8);
            String rs = rhs.getFolderName().substring(0,3) + rhs.getFileName().substring(4,8);

            return rs.compareTo(ls);
        }

    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        // Pending thumbnail requests from the previous filter are dropped before switching.
        mHttpSource.cleanBitmapRequest();
        if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_IMAGE)) {
            // Moving to a different tab finishes the action mode, because the selected positions
            // refer to the old filter's list.
            if (!mInitTab.equalsIgnoreCase(TAB_TAG_IMAGE)) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
            mImageAdapter.setFilter(mImageAdapter.FILTER_IMAGE);
            // Setting the adapter again rebuilds the grid from the top for the new filter.
            mGridView.setAdapter(mImageAdapter);
            mInitTab = TAB_TAG_IMAGE;

        } else if (tab.getTag().toString().equalsIgnoreCase(TAB_TAG_VIDEO)) {
            if (!mInitTab.equalsIgnoreCase(TAB_TAG_VIDEO)) {

                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
            mImageAdapter.setFilter(mImageAdapter.FILTER_VIDEO);
            mGridView.setAdapter(mImageAdapter);
            mInitTab = TAB_TAG_VIDEO;
        } else if(tab.getTag().toString().equalsIgnoreCase(TAB_TAG_RAW)) {
            if (!mInitTab.equalsIgnoreCase(TAB_TAG_RAW)) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
            // The raw tab opens DownloadActivity; the filter and mInitTab stay unchanged.
            Intent intent = new Intent(mActivity, DownloadActivity.class);
            mActivity.startActivity(intent);
        }

    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Position 0 shows images and 1 shows videos; other positions change nothing, and the
        // event is always reported as handled.
        if (position == 0) {
            mImageAdapter.setFilter(mImageAdapter.FILTER_IMAGE);
            mGridView.setAdapter(mImageAdapter);
        } else if (position == 1) {
            mImageAdapter.setFilter(mImageAdapter.FILTER_VIDEO);
            mGridView.setAdapter(mImageAdapter);
        }
        return true;
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
        Log.d(TAG, "onTabReselected");
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        Log.d(TAG,"onTabUnselected");
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.detailed_image_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.select: {
                    // Treats the selection as complete when its size is at least the count.
                    // Otherwise visible children are checked and every position from 0 to count -
                    // 1 is selected; if complete, everything is unselected. With 3 of 40 selected,
                    // all 40 become selected; with 40 of 40, the selection is cleared.
                    boolean result = mImageAdapter.getSelections().size() >= mImageAdapter.getCount();
                    for(int i =0;i<mGridView.getChildCount();i++) {
                        ThumbnailView child = (ThumbnailView) mGridView.getChildAt(i);
                        mImageAdapter.selectItem(child.getPositionInParent(), !result);
                        if (child instanceof Checkable) {
                            child.setChecked(!result);
                        }
                    }

                    if(!result){

                        for(int i=0;i<mImageAdapter.getCount();i++){
                            mImageAdapter.selectItem(i,true);
                        }
                    }else{
                        // clearSelection also notifies the grid, so every visible thumbnail
                        // redraws unchecked.
                        mImageAdapter.clearSelection();
                    }

                    updateActionModeTitle();
                    break;
                }

                case R.id.save: {
                    // Each selected position is turned into an item through getItem, so the
                    // reverse order is honoured. The download list follows the set's iteration
                    // order, not grid order, and reaches DownloadActivity through MainStatus; the
                    // action mode then finishes.
                    Set<Integer> selections = mImageAdapter.getSelections();
                    if (selections == null || selections.size() < 1) {
                        ShowTipToast(R.string.gallery_selected_non);
                    } else {
                        int len = selections.size();
                        ArrayList<CameraMediaItem> toBeDownList = new ArrayList<CameraMediaItem>(len);
                        for (int i : selections) {
                            CameraMediaItem mediaItem = (CameraMediaItem) mImageAdapter.getItem(i);
                            toBeDownList.add(mediaItem);
                        }
                        MainStatus status = MainStatus.getSharedMainStatus();
                        status.setMediaItemToBeDownload(toBeDownList);
                        Intent intent = new Intent(mActivity, DownloadActivity.class);
                        mActivity.startActivity(intent);
                        mActionMode.finish();
                    }
                    handled = true;
                    break;
                }

                case R.id.delete: {

                    // Deletion waits for a confirmation dialog; with no selection only a toast
                    // appears.
                    final Set<Integer> selections = mImageAdapter.getSelections();
                    if (selections == null || selections.size() < 1) {
                        ShowTipToast(R.string.gallery_selected_non);
                    } else {
                        new CustomDialogBuilder(mActivity,R.style.AlertDialogCustom).setMessage(R.string.dialog_msg_delete_these_files_q)
                                .setPositiveButton(getString(R.string.dialog_confirm_delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Builds a DCIM URL for each selected item; a URL that
                                        // fails to parse is skipped after printing its stack
                                        // trace, so the task receives only the valid ones.
                                        int len = selections.size();
                                        ArrayList<URL> toBeDeletedList = new ArrayList<URL>(len);
                                        for (int i : selections) {
                                            CameraMediaItem item = (CameraMediaItem) mImageAdapter.getItem(i);
                                            String url = ServerUriUtil.buildDCIMRequest(mAddr, mSlot, item.getFolderName(), item.getFileName(), false);

                                            try {
                                                URL uri = new URL(url);
                                                toBeDeletedList.add(uri);
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        DeleteFileTask task =  new DeleteFileTask(mActivity);
                                        URL[] urls = new URL[toBeDeletedList.size()];
                                        toBeDeletedList.toArray(urls);
                                        // THREAD_POOL_EXECUTOR lets the delete task run alongside
                                        // other AsyncTasks instead of waiting on the default
                                        // serial executor.
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                                    }
                                } )
                                .setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    handled = true;
                    break;

                }

            }
            return handled;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Clearing mActionMode is what sends the touch, click and scroll code back to normal
            // mode, and the selection is cleared along with it.
            mImageAdapter.clearSelection();
            mActionMode = null;


        }
    };

    /**
     * Runs TOUCH_LONG_PRESS_TIMEOUT ms after a down on a thumbnail. It fires only if the finger is
     * still down and has drifted less than TOUCH_LONG_SAME_POINT_MAX_RANGE px; down at (200,300)
     * and now at (212,309) is 15 px, so it fires. It selects the item, makes it the anchor and the
     * initial range of the drag, starts the action mode if none is open, and sets mTouchLongPress
     * so later moves drag-select.
     */
    private class LongClickRunnable implements Runnable{
        ThumbnailView view;

        private LongClickRunnable(ThumbnailView view){
            this.view = view;
        }
        @Override
        public void run() {
            // A null view means the down landed on no thumbnail, and nothing happens.
            if(view!=null){
                float distanceX = mCurrentRawX - mTouchDownRawX;
                float distanceY = mCurrentRawY - mTouchDownRawY;
                double distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                if(distance< TOUCH_LONG_SAME_POINT_MAX_RANGE &&!mTouchUp){
                    int position = view.getPositionInParent();
                    mImageAdapter.selectItem(position,true);
                    mTouchFirstSelectedView = view;
                    mTouchFirstSelectedPosition = position;
                    mTouchMinPosition = position;
                    mTouchMaxPosition = position;
                    if(mActionMode==null) {
                        mActionMode = mActivity.startActionMode(mActionModeCallback);
                    }
                    if(view instanceof Checkable) {
                        view.setChecked(true);
                    }
                    mTouchLongPress = true;
                    updateActionModeTitle();
                }

            }
        }
    }
}
