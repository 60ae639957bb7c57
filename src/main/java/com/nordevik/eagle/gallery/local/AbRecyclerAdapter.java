/*
 * Shows local albums as rows of a RecyclerView, each holding a GridView preview of the first eight
 * photos of that album. When an album has more than eight photos, the eighth cell becomes a "more"
 * tile showing how many photos are left. The constructor keeps only non-empty albums, sorts each
 * album's photos and sums the video and image counts. Thumbnails load asynchronously through
 * NativeImageLoader, which calls onLoadFinish back into the visible rows. A long press switches
 * every row into select mode. Selection flags live on the ThumbnailItem objects and are reported
 * to the event listener along with a count of the selectable cells.
 */
package com.nordevik.eagle.gallery.local;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.eagle.R;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the adapter and also as the thumbnail loader's callback. Both the outer rows and the
 * inner grids read the shared fields mContents and mCurrentMode.
 */
public class AbRecyclerAdapter extends RecyclerView.Adapter<AbRecyclerAdapter.CusAlbumRVHolder> implements NativeImageLoader.OnNativeImageLoadListener{
    /**
     * Holds only albums that had at least one photo when constructed. The row position is an index
     * into this list.
     */
    private ArrayList<Album> mContents;
    private LayoutInflater mInflater;
    private Context mContext;
    private NativeImageLoader mImageLoader;
    private RecyclerView mRecyclerView;
    /**
     * Holds either RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL or RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT.
     * Row clicks and cell clicks branch on it.
     */
    private int mCurrentMode;

    /**
     * Summed from each album's videoTotal and imgTotal by calculateItemNum.
     */
    private int mVideoTotal = 0;
    private int mImgTotal = 0;

    /**
     * Counts the selectable cells. getSelectItems recomputes it, so it is only current right after
     * that call.
     */
    private int mMaxData;

    private boolean mChinese;


    private OnAlbumClickListener mAlbumClickListener;
    private CusPhotoGalleryView.OnThumbnailClickListener mThumbnailClickListener;
    private PhRecyclerAdapter.OnEventModeChangeListener mEventChangeListener;

    /**
     * These two values only need to differ from each other; the code compares mCurrentMode against
     * them.
     */
    public final static int RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL = 112;
    public final static int RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT = 128;

    /**
     * Caps each album's preview at eight cells. When an album has more photos, index 7 is reserved
     * for the "more" tile.
     */
    private static final int GRID_VIEW_MOST_DISPLAY_ITEMS = 8;

    private static final String TAG = "AbRecyclerAdapter";

    public AbRecyclerAdapter(Context context, ArrayList<Album> contents, RecyclerView recyclerView) {
        this.mContext = context;
        // Filters out null-photo and empty albums, so every row has at least one thumbnail.
        this.mContents = checkDataValied(contents);
        this.mRecyclerView = recyclerView;
        this.mCurrentMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;

        // Read once here, so a later locale change does not alter the totals label until a new
        // adapter is built.
        mChinese = Utils.isChinese(mContext.getResources().getConfiguration().locale);

        mImageLoader = new NativeImageLoader(mContext);
        mImageLoader.setLoadThumbnail(true);
        mImageLoader.setOnNativeImageLoadListener(this);

        mInflater = LayoutInflater.from(context);

        // Sorts in place. mContents is the list passed in, so it ends up holding the sorted photo
        // lists.
        sortData(mContents);
        calculateItemNum();
    }

    /**
     * Returns a new list, never null. A null input gives an empty adapter.
     */
    private ArrayList<Album> checkDataValied(ArrayList<Album> contents) {
        ArrayList<Album> newData = new ArrayList<>();
        if(contents != null) {
            for(int i = 0; i < contents.size(); i++) {
                Album album = contents.get(i);
                if(album.photos != null && album.photos.size() > 0) {
                    newData.add(album);
                }
            }
        }

        return newData;
    }


    private void sortData(ArrayList<Album> contents) {
        if(contents != null && contents.size() > 0) {
            for(int i = 0; i < contents.size(); i++) {
                List<ThumbnailItem> items = contents.get(i).photos;
                // Uses the natural ordering of ThumbnailItem. The preview cells and selection
                // indexes all depend on this order.
                Collections.sort(items);
                mContents.get(i).photos = items;
            }
        }
    }

    /**
     * Resets both totals before summing, so it can be called again after deletions without
     * counting twice.
     */
    private void calculateItemNum() {
        if(mContents != null) {
            mImgTotal = 0;
            mVideoTotal = 0;
            for(int i = 0; i < mContents.size(); i++) {
                mVideoTotal += mContents.get(i).videoTotal;
                mImgTotal += mContents.get(i).imgTotal;
            }
        }
    }

    @Override
    public CusAlbumRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CusAlbumRVHolder(mInflater.inflate(R.layout.recycler_view_album_item, parent, false));
    }

    /**
     * A new grid adapter is built on every bind, so its moreData and childCount always match the
     * album's current photo count.
     */
    @Override
    public void onBindViewHolder(CusAlbumRVHolder holder, final int position) {
        // The grid receives at most eight items, but it also gets the full size so it can decide
        // on the "more" tile and its number.
        final PartGridViewAdapter adapter = new PartGridViewAdapter(prepareData(mContents.get(position).photos), mContents.get(position).photos.size());
        adapter.setPosition(position);
        holder.gridView.setNumColumns(CusGalleryView.getSpanCount());
        holder.gridView.setColumnWidth(CusGalleryView.getItemMeasure());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.gridView.getLayoutParams();
        // Rounds up to whole grid lines. For example, 8 cells at 3 per line give ceil(2.67) = 3
        // lines.
        int lines = (int) Math.ceil(adapter.getCount() * 1.0 / CusGalleryView.getSpanCount());

        params.width = mContext.getResources().getDisplayMetrics().widthPixels;
        // Each cell has a margin of one item space on both top and bottom, hence two spaces per
        // line. For example, a measure of 100 with a space of 4 over 3 lines gives 108 × 3 = 324
        // px.
        params.height = (CusGalleryView.getItemMeasure() + CusGalleryView.getItemSpace() + CusGalleryView.getItemSpace()) * lines;

        holder.gridView.setLayoutParams(params);
        holder.gridView.setAdapter(adapter);

        holder.title.setText(mContents.get(position).name);
        // The album id is stored as the title's tag so onLoadFinish can find this row among the
        // visible children.
        holder.title.setTag(mContents.get(position).id);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads mCurrentMode at click time, so a mode change applies without
                // rebinding the title.
                if(mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                    if(mAlbumClickListener != null) {
                        mAlbumClickListener.onAlbumClick(v, mContents.get(position).name);
                    }
                } else if(mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                    // Toggles the row: if every selectable preview cell is already selected, all
                    // are cleared; otherwise all are set.
                    if(selectAll(mContents.get(position).photos)) {
                        selectAlbum(position, false);
                    } else {
                        selectAlbum(position, true);
                    }

                    // getSelectItems is evaluated before mMaxData, because Java evaluates
                    // arguments left to right, so the count passed along is fresh.
                    if(mEventChangeListener != null) {
                        mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Only the last row shows the combined totals. They are recomputed here so the label
        // reflects any deletions.
        if(position == mContents.size() - 1) {
            holder.number.setVisibility(View.VISIBLE);
            calculateItemNum();
            // Uses a Chinese label in a Chinese locale. Otherwise it builds an English label,
            // pluralized when the count is not below 2: 1 gives "Video", 0 or 3 gives "Videos".
            holder.number.setText(mChinese ? mVideoTotal + " 个视频 、" + mImgTotal + " 张照片" : mVideoTotal +" Video" + (mVideoTotal < 2 ? "" : "s") + " 、" + mImgTotal + " Photo" + (mImgTotal < 2 ? "" : "s") );
        } else {
            holder.number.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the first min(size, 8) photos, the same ThumbnailItem objects, so flags and bitmaps
     * set on them show in both lists.
     */
    private ArrayList<ThumbnailItem> prepareData(List<ThumbnailItem> photos) {
        ArrayList<ThumbnailItem> items = new ArrayList<>();

        int num = photos.size() <= GRID_VIEW_MOST_DISPLAY_ITEMS ? photos.size() : GRID_VIEW_MOST_DISPLAY_ITEMS;
        for(int i = 0; i < num; i++) {
            items.add(photos.get(i));
        }

        return items;
    }


    @Override
    public int getItemCount() {
        return mContents.size();
    }

    /**
     * Runs when a thumbnail bitmap is ready. Only rows currently attached are checked; off-screen
     * rows pick up the bitmap when rebound, because it is stored on the model.
     */
    @Override
    public void onLoadFinish(ThumbnailItem item) {
        if(item != null) {
            // Matches a visible child to the loaded item by the album id tag set in
            // onBindViewHolder.
            for(int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View view = mRecyclerView.getChildAt(i);

                TextView albumIdTv = (TextView) view.findViewById(R.id.albumName);
                String albumId = (String) albumIdTv.getTag();
                // Read at the row's adapter position (the child index differs once scrolled).
                if(albumId.equalsIgnoreCase(item.albumId) && mRecyclerView.getChildAdapterPosition(view) >= 0) {
                    i = mRecyclerView.getChildAdapterPosition(view);
                    // Only the preview range is searched, because only those items were handed to
                    // the loader by getView.
                    int num = mContents.get(i).photos.size() <= GRID_VIEW_MOST_DISPLAY_ITEMS ? mContents.get(i).photos.size() : GRID_VIEW_MOST_DISPLAY_ITEMS;

                    for(int j = 0; j < num; j++) {
                        if(mContents.get(i).photos.get(j).id.equals(item.id)) {
                            // Stores the bitmap on the model so later getView calls draw it
                            // without loading again.
                            mContents.get(i).photos.get(j).bitmap = item.bitmap;

                            GridView gridView = (GridView) view.findViewById(R.id.partThumbnail);
                            PartGridViewAdapter adapter = (PartGridViewAdapter) gridView.getAdapter();
                            // Refreshes only the grid of this row, not the whole RecyclerView.
                            adapter.notifyDataSetChanged();

                            break;
                        }
                    }

                    break;
                }
            }
        }
    }




    public void setOnThumbnailListener(CusPhotoGalleryView.OnThumbnailClickListener listener) {
        this.mThumbnailClickListener = listener;
    }

    public void setOnAlbumsClickListener(OnAlbumClickListener listener) {
        this.mAlbumClickListener = listener;
    }


    /**
     * Tells the loader to drop its pending work. Call this when the adapter is no longer used.
     */
    public void destroy() {
        if(mImageLoader != null) {
            mImageLoader.destroyQueue();
        }
    }

    /**
     * Returns true only when every album passes the per-album check. A single album with any
     * unselected cell makes it false.
     */
    private boolean selectAll() {
        for(int i = 0; i < mContents.size(); i++) {
            List<ThumbnailItem> items = mContents.get(i).photos;
            boolean okay = selectAll(items);
            if(!okay) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for a null or empty list. When an album has more than eight photos, index 7 is
     * the "more" tile and is skipped, so 20 photos check only indexes 0 to 6.
     */
    private boolean selectAll(List<ThumbnailItem> items) {
        if(items != null && items.size() > 0) {
            int num = items.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : items.size();
            for(int i = 0; i < num; i++) {
                if(items.size() > GRID_VIEW_MOST_DISPLAY_ITEMS && i == (GRID_VIEW_MOST_DISPLAY_ITEMS - 1)) {//next will display more

                } else {
                    if(!items.get(i).selected) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }



    /**
     * Toggles the whole gallery: if everything is already selected it clears all; otherwise it
     * selects all. The listener gets the state from before the toggle.
     */
    public void setSelectAll() {
        boolean result = selectAll();

        for(int i = 0; i < mContents.size(); i++) {
            selectAlbum(i, !result);
        }

        if(mEventChangeListener != null) {
            mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
            mEventChangeListener.onSelectAll(result);
        }

        notifyDataSetChanged();
    }

    /**
     * Collects selected items from the selectable preview cells and recounts mMaxData. For
     * example, an album of 3 photos plus one of 20 gives 3 + 7 = 10 selectable cells.
     */
    private ArrayList<ThumbnailItem> getSelectItems() {
        ArrayList<ThumbnailItem> selectThub = new ArrayList<>();
        mMaxData = 0;
        for(int i = 0; i < mContents.size(); i++) {
            List<ThumbnailItem> items = mContents.get(i).photos;
            int num = items.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : items.size();
            for(int j = 0; j < num; j++) {
                // Excludes the "more" tile at index 7 when the album has more than eight photos,
                // matching selectAlbum and selectAll.
                if(!(items.size() > GRID_VIEW_MOST_DISPLAY_ITEMS && j==(GRID_VIEW_MOST_DISPLAY_ITEMS - 1))) {//next will display more
                    if(items.get(j).selected) {
                        selectThub.add(items.get(j));
                    }
                    mMaxData++;
                }
            }
        }

        return selectThub;
    }

    /**
     * Sets the flag on the selectable preview cells only. Photos beyond the preview and the "more"
     * tile keep their state.
     */
    private void selectAlbum(int position, boolean selected) {
        Album album = mContents.get(position);
        if(album != null && album.photos != null && album.photos.size() > 0) {
            int num = album.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : album.photos.size();
            for(int i = 0; i < num; i++) {
                if(album.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS) {
                    if(i == GRID_VIEW_MOST_DISPLAY_ITEMS - 1) {//next will display more

                    } else {
                        mContents.get(position).photos.get(i).selected = selected;
                    }
                } else {
                    mContents.get(position).photos.get(i).selected = selected;
                }
            }
        }
    }


    /**
     * Feeds one album's preview grid. It reads the outer adapter's mode, loader and listeners
     * directly.
     */
    private class PartGridViewAdapter extends BaseAdapter {
        ArrayList<ThumbnailItem> thumbnailItems;
        int parentPosition;
        /**
         * Becomes true when the album holds more than eight photos, which turns cell 7 into the
         * "more" tile.
         */
        boolean moreData;
        /**
         * Holds the album's full photo count at bind time, used for the number on the "more" tile.
         */
        int childCount;

        public PartGridViewAdapter(ArrayList<ThumbnailItem> thum, int count) {
            this.thumbnailItems = thum;
            this.childCount = count;
            this.moreData = count > GRID_VIEW_MOST_DISPLAY_ITEMS;
        }

        public void setMore(boolean moreData) {
            this.moreData = moreData;
        }

        public void setPosition(int position) {
            this.parentPosition = position;
        }

        @Override
        public int getCount() {
            return thumbnailItems.size();
        }

        @Override
        public Object getItem(int position) {
            return thumbnailItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the holder from a recycled view's tag. Because every field is reset below, stale
         * state from another cell does not carry over.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailItem item = thumbnailItems.get(position);
            ViewHolder holder = null;
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.recycler_view_part_grid_image, parent, false);
                holder.contentIv = (ImageView) convertView.findViewById(R.id.partGridIv);
                holder.transBg = (ImageView) convertView.findViewById(R.id.partGridIvTrans);
                holder.numberTv = (TextView) convertView.findViewById(R.id.thumbnailCountTv);
                holder.selectIv = (ImageView) convertView.findViewById(R.id.thumbnailAlbumSelect);

                holder.videoContainer = (RelativeLayout) convertView.findViewById(R.id.thumbnailVideoContainer);
                holder.videoInfoTv = (TextView) convertView.findViewById(R.id.thumbnailVideoInfoTv);
                holder.videoIv = (ImageView) convertView.findViewById(R.id.thumbnailVideoTypeIv);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only files whose MIME type is "video/mp4" show the video overlay. Any other type
            // hides it.
            String itemMime = FileUtils.getFileMime(item.path);
            if(itemMime.equals("video/mp4")) {
                holder.videoContainer.setVisibility(View.VISIBLE);
                holder.videoInfoTv.setText("00:00:00");
            } else {
                holder.videoContainer.setVisibility(View.INVISIBLE);
            }


            holder.numberTv.setVisibility(View.INVISIBLE);
            holder.parentPosition = parentPosition;
            // For example, 20 photos give childCount − 8 + 1 = 13 on the tile, which is the tile's
            // own photo plus the 12 hidden after it.
            if(moreData && position == (GRID_VIEW_MOST_DISPLAY_ITEMS - 1)) {
                holder.more = true;
                holder.numberTv.setText("" + (childCount - GRID_VIEW_MOST_DISPLAY_ITEMS + 1));
                holder.transBg.setVisibility(View.VISIBLE);
            } else {
                holder.more = false;
                holder.transBg.setVisibility(View.GONE);
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.contentIv.getLayoutParams();
            params.width = CusGalleryView.getItemMeasure();
            params.height = params.width;

            int space = CusGalleryView.getItemSpace();
            params.leftMargin = space;
            params.topMargin = space;
            params.rightMargin = space;
            params.bottomMargin = space;

            holder.contentIv.setLayoutParams(params);
            holder.transBg.setLayoutParams(params);

            holder.item = item;

            if(mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                holder.selectIv.setVisibility(View.VISIBLE);
                if(holder.item.selected) {
                    holder.selectIv.setBackgroundResource(R.drawable.ic_thumbnail_select);
                } else {
                    holder.selectIv.setBackgroundResource(R.drawable.ic_thumbnail_not_select);
                }
            } else if(mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                holder.selectIv.setVisibility(View.INVISIBLE);
            }

            // Setting a null bitmap clears any image left from a recycled view before the
            // asynchronous load is requested. The result arrives through onLoadFinish.
            if(item.bitmap == null) {
                holder.contentIv.setImageBitmap(item.bitmap);
                mImageLoader.loadBitmap(item);
            } else {
                holder.contentIv.setImageBitmap(item.bitmap);
            }

            // The "more" tile shows its count and never shows a select mark, even in select mode.
            if(moreData) {
                if(position == (GRID_VIEW_MOST_DISPLAY_ITEMS - 1)) {
                    holder.numberTv.setVisibility(View.VISIBLE);
                    holder.selectIv.setVisibility(View.INVISIBLE);
                }
            }

            // The holder is tagged after it is fully filled in, so both the next recycle and the
            // click listeners read the current item and position.
            convertView.setTag(holder);
            convertView.setOnClickListener(itemClickListener);
            convertView.setOnLongClickListener(itemLongClickListener);

            return convertView;
        }

        /**
         * In normal mode, the "more" tile opens the album and other cells report a thumbnail
         * click. In select mode, other cells toggle their flag and the "more" tile is ignored.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if(mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                    if(holder.more) {
                        if(mAlbumClickListener != null){
                            mAlbumClickListener.onAlbumClick(v, mContents.get(holder.parentPosition).name);
                        }
                    } else {
                        if(mThumbnailClickListener != null) {
                            mThumbnailClickListener.onThumbnailClick(holder.item, true);
                        }
                    }
                } else if(mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT) {
                    if(!holder.more) {
                        if(getThumbnailSelect(holder.parentPosition, holder.item)) {
                            selectThumbnailSelect(holder.parentPosition, holder.item, false);
                        } else {
                            selectThumbnailSelect(holder.parentPosition, holder.item, true);
                        }
                        if(mEventChangeListener != null) {
                            mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
                        }
                        notifyDataSetChanged();
                    }
                }

            }
        };

        /**
         * Enters select mode from normal mode and rebinds every row so select marks appear. In
         * select mode, a long press does nothing more.
         */
        private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mCurrentMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL) {
                    mCurrentMode = RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT;
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    if(mEventChangeListener != null) {
                        mEventChangeListener.onSelectMode();
                    }
                }

                // Returning true consumes the press, so the click listener does not also fire.
                return true;
            }
        };

        /**
         * Finds the item by id, ignoring case, within the preview range and sets the first match.
         * An item outside that range is left unchanged.
         */
        private void selectThumbnailSelect(int parentPosition, ThumbnailItem item, boolean selected) {
            Album album = mContents.get(parentPosition);
            if(item != null && album != null && album.photos != null && album.photos.size() > 0) {
                int num = album.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : album.photos.size();
                for(int i = 0; i < num; i++) {
                    if(album.photos.get(i).id.equalsIgnoreCase(item.id)) {
                        mContents.get(parentPosition).photos.get(i).selected = selected;

                        return;
                    }
                }
            }
        }

        /**
         * Returns false when the item is null, the album has no photos, or no preview cell has a
         * matching id.
         */
        private boolean getThumbnailSelect(int parentPosition, ThumbnailItem item) {
            Album album = mContents.get(parentPosition);
            if(item != null && album != null && album.photos != null && album.photos.size() > 0) {
                int num = album.photos.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : album.photos.size();
                for(int i = 0; i < num; i++) {
                    if(album.photos.get(i).id.equalsIgnoreCase(item.id)) {

                        return album.photos.get(i).selected;
                    }
                }
            }

            return false;
        }

        private class ViewHolder {
            ThumbnailItem item;
            ImageView contentIv;
            ImageView transBg;
            ImageView selectIv;
            TextView numberTv;
            boolean more;
            int parentPosition;

            RelativeLayout videoContainer;
            TextView videoInfoTv;
            ImageView videoIv;
        }
    }


    /**
     * Caches the three views of a row so binds avoid repeated lookups.
     */
    class CusAlbumRVHolder extends RecyclerView.ViewHolder {
        TextView title;
        GridView gridView;
        TextView number;

        public CusAlbumRVHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.albumName);
            gridView = (GridView) v.findViewById(R.id.partThumbnail);
            number = (TextView) v.findViewById(R.id.albumNumberInfo);
        }
    }

    public interface OnAlbumClickListener {
        void onAlbumClick(View v, String albumName);
    }

    /**
     * Removes each item, then drops albums left empty and reports the new selection. The totals
     * are recomputed even when the list is null or empty.
     */
    public void deleteThumbnails(List<ThumbnailItem> thubs) {
        if(thubs != null && thubs.size() > 0) {
            for(int i = 0; i < thubs.size(); i++) {
                deleteThumbnail(thubs.get(i));
            }

            // Runs before checkAlbum. That method then posts its own removal notifications for the
            // albums it drops.
            notifyDataSetChanged();
            checkAlbum();
            if(mEventChangeListener != null) {
                mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
            }
        }
        calculateItemNum();
    }

    /**
     * Searches only the first eight photos of each album and stops at the first id match, ignoring
     * case. The matching album's video or image total is decremented according to the file's MIME
     * type.
     */
    public void deleteThumbnail(ThumbnailItem thub) {
        if(thub != null) {
            boolean findOut = false;
            for(int i = 0; i < mContents.size(); i++) {
                List<ThumbnailItem> items = mContents.get(i).photos;
                int num = items.size() > GRID_VIEW_MOST_DISPLAY_ITEMS ? GRID_VIEW_MOST_DISPLAY_ITEMS : items.size();
                for(int j = 0; j < num; j++) {
                    if(items.get(j).id.equalsIgnoreCase(thub.id)) {
                        String mime = FileUtils.getFileMime(mContents.get(i).photos.get(j).path);
                        if(mime.equals("video/mp4")) {//video delete
                            mContents.get(i).videoTotal--;
                        } else {
                            mContents.get(i).imgTotal--;
                        }
                        // Removing the item shifts the later photos down, so the next photo moves
                        // into the preview range.
                        mContents.get(i).photos.remove(j);

                        findOut = true;
                        break;
                    }
                }

                // Stops scanning further albums once a match has been removed.
                if(findOut) {
                    return;
                }
            }
        }
    }

    /**
     * Removes null or empty albums and notifies the RecyclerView of each removal at its current
     * index.
     */
    private void checkAlbum() {
        for(int i = 0; i < mContents.size(); i++) {
            if(mContents.get(i) == null ||
                    mContents.get(i).photos == null ||
                    mContents.get(i).photos.size() == 0) {
                mContents.remove(i);
                notifyItemRemoved(i);
                // the next album has moved into slot i
                i--;
            }
        }
    }


    /**
     * Returns to normal mode and clears the flags on every preview cell, then rebinds so the
     * select marks disappear.
     */
    public void exitSelectMode() {
        mCurrentMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;
        for(int i = 0; i < mContents.size(); i++) {
            selectAlbum(i, false);
        }
        notifyDataSetChanged();
    }

    public int getVideoTotal() {
        return mVideoTotal;
    }

    public int getImgTotal() {
        return mImgTotal;
    }

    public void setOnEventChangeListener(PhRecyclerAdapter.OnEventModeChangeListener listener) {
        this.mEventChangeListener = listener;
    }
}
