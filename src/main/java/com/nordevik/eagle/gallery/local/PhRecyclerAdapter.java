/*
 * Shows one Album as a RecyclerView grid whose thumbnails are sorted newest first, each day
 * preceded by a header item. mContents holds both kinds in one list, told apart by isDate. The day
 * string from TimeUtils.getDateFromMillis groups them and is what header clicks, selection and
 * lookups match on. A NativeImageLoader fetches bitmaps for bound rows and, once scrolling stops,
 * for visible rows, then calls onLoadFinish to refresh a row. A long press switches from normal to
 * select mode, where taps toggle items or whole days and each change is reported with the selected
 * list and a count of non-header items.
 */
package com.nordevik.eagle.gallery.local;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.eagle.R;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.TimeUtils;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NativeImageLoader.OnNativeImageLoadListener{
	private static final String TAG = "PhRecyclerAdapter";
	private static boolean mChinese;
	private static final int RECYCLER_VIEW_ITEM_TYPE_DATE = 80;
	private static final int RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL = 96;
	private Context mContext;
	private LayoutInflater mInflater;
	private NativeImageLoader mImageLoader;
	private List<ThumbnailItem> mContents;
	private CusPhotoGalleryView.OnThumbnailClickListener mThumbnailClickListener;
	private OnEventModeChangeListener mEventChangeListener;
	public static final int RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL = 112;
	public static final int RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT = 128;
	private int mCurrentEventMode;
	private RecyclerView mRecyclerview;
	/**
	 * Count of non-header items, reported as the total with every selection change; getSelectItems
	 * recounts it and deleteThumbnail decrements it.
	 */
	private int mMaxData;
	private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Once scrolling stops, pending load requests are dropped and only the not-yet-loaded
			// items from the first to the last visible position are queued again, so the loader
			// works on what is on screen.
			if (newState == RecyclerView.SCROLL_STATE_IDLE){
				if (mContents == null || mContents.size() == 0)
					return;
				mImageLoader.clearLoadReq();
				GridLayoutManager mgr = (GridLayoutManager) recyclerView.getLayoutManager();
				int first = mgr.findFirstVisibleItemPosition();
				int last = mgr.findLastVisibleItemPosition();
				for (int i = first; i<=last; i++){
					if (!mContents.get(i).load){
						mImageLoader.loadBitmap(mContents.get(i));
					}
				}
			}
		}
	};

	/**
	 * A null album leaves mContents empty and mMaxData 0; otherwise mMaxData starts at the album's
	 * photo count. The RecyclerView gets the scroll listener, and the loader reports back to this
	 * adapter.
	 */
	public PhRecyclerAdapter(Context context, Album list, RecyclerView rv){
		mContext = context;
		mContents = insertDate(list);
		mMaxData = list == null ? 0 : list.photos.size();
		mRecyclerview = rv;
		mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;
		mRecyclerview.addOnScrollListener(mScrollListener);

		mImageLoader = new NativeImageLoader(mContext);
		mImageLoader.setLoadThumbnail(true);
		mImageLoader.setOnNativeImageLoadListener(this);
		mImageLoader.setLoadQuenSize(100);
		mInflater = LayoutInflater.from(context);
		mChinese = Utils.isChinese(mContext.getResources().getConfiguration().locale);
	}

	/**
	 * Copies the album's items and sorts the copy with ThumbnailItem.compareTo, newest time first,
	 * leaving the Album's own list in its order; a missing or empty album gives null.
	 */
	private List<ThumbnailItem> sortData(Album list){
		if (list == null || list.photos.size() == 0)
			return null;
		ArrayList<ThumbnailItem> thb = null;
		thb = new ArrayList<>();
		List<ThumbnailItem> pos = list.photos;
		for(int i=0;i<pos.size();i++){
			thb.add(pos.get(i));
		}
		Collections.sort(thb);
		return thb;
	}

	/**
	 * Inserts a header whenever an item's day string differs from the previous item's; the first
	 * item always gets one because the previous value starts null. For items on days A, A, B the
	 * result is [header A, a1, a2, header B, b1]. Each header carries its item's time with an
	 * empty path and empty ids.
	 */
	private List<ThumbnailItem> insertDate(Album list){
		List<ThumbnailItem> sortLists = sortData(list);
		ArrayList<ThumbnailItem> target = new ArrayList<>();
		if (sortLists == null || sortLists.size() == 0)
			return target;
		String time = null;
		for (int i=0;i<sortLists.size();i++){
			ThumbnailItem item = sortLists.get(i);
			String next = TimeUtils.getDateFromMillis(item.time, true);
			if (!next.equalsIgnoreCase(time)){
				ThumbnailItem d = new ThumbnailItem("", item.time, "", "");
				d.isDate = true;
				target.add(d);
			}
			time = next;
			target.add(item);
		}
		return target;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == RECYCLER_VIEW_ITEM_TYPE_DATE){
			return new CusDateHolder(mInflater.inflate(R.layout.recycler_view_date_thumbnail_item, parent, false));
		}
		else if (viewType == RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL) {
			return new CusPhotoRVHolder(mInflater.inflate(R.layout.recycler_view_photo_thumbnail_item, parent, false));
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		final ThumbnailItem item = mContents.get(position);
		if (type == RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL){
			final CusPhotoRVHolder tbHolder = (CusPhotoRVHolder)holder;
			if (FileUtils.getFileMime(item.path).equals("video/mp4")){
				tbHolder.videoContainer.setVisibility(View.VISIBLE);
			}else {
				tbHolder.videoContainer.setVisibility(View.INVISIBLE);
			}
			// An item with no bitmap that is not yet loaded shows an empty image while the loader
			// works; otherwise it is marked loaded and drawn from item.bitmap.
			if (item.bitmap == null && !item.load){
				tbHolder.content.setImageBitmap(null);
				mImageLoader.loadBitmap(item);
			}else {
				mContents.get(position).load = true;
				tbHolder.content.setImageBitmap(mContents.get(position).bitmap);
			}
			
			GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)tbHolder.container.getLayoutParams();
			lp.width = CusGalleryView.getItemMeasure();
			lp.height = lp.width;
			tbHolder.container.setLayoutParams(lp);
			
			// Normal mode hides the mark and clears the selected flag, so a rebind in normal mode
			// drops any leftover selection.
			if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL){
				tbHolder.select.setVisibility(View.INVISIBLE);
				mContents.get(position).selected = false;
			}else {
				tbHolder.select.setVisibility(View.VISIBLE);
				if (item.selected){
					tbHolder.select.setImageResource(R.drawable.ic_thumbnail_select);
				}else {
					tbHolder.select.setImageResource(R.drawable.ic_thumbnail_not_select);
				}
			}
			// A long press only switches normal to select mode and redraws everything so the marks
			// appear; in select mode it just consumes the event.
			tbHolder.content.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL){
						mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT;
						notifyDataSetChanged();
						if (mEventChangeListener != null)
							mEventChangeListener.onSelectMode();
					}
					return true;
				}
			});
			tbHolder.content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL){
						if (mThumbnailClickListener != null){
							mThumbnailClickListener.onThumbnailClick(item, false);
						}
					}else if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT){
						if (item.selected){
							mContents.get(position).selected = false;
							tbHolder.select.setImageResource(R.drawable.ic_thumbnail_not_select);
						}else {
							mContents.get(position).selected = true;
							tbHolder.select.setImageResource(R.drawable.ic_thumbnail_select);
						}
						if (mEventChangeListener != null){
							mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
						}
					}
				}
			});
		}else if (type == RECYCLER_VIEW_ITEM_TYPE_DATE){
			CusDateHolder dateHolder = (CusDateHolder)holder;
			String temp = TimeUtils.getDateFromMillis(item.time, true);
			// The formatted day string is split on its year, month and day marker characters. The
			// text between the month and day markers becomes the day label, and the parts before
			// and after the year marker form "year/month". The full string is stored as the
			// container's tag for the click handlers.
			String day = temp.substring(temp.indexOf("月") + 1, temp.indexOf("日"));
			dateHolder.day.setText(day);
			String year = temp.substring(0, temp.indexOf("年"));
			String month = temp.substring(temp.indexOf("年")+1, temp.indexOf("月"));
			dateHolder.date.setText(year +"/" + month);
			dateHolder.container.setTag(TimeUtils.getDateFromMillis(item.time, true));
			dateHolder.date.setTag(true);
			dateHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL){
						mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT;
						notifyDataSetChanged();
						if (mEventChangeListener != null)
							mEventChangeListener.onSelectMode();
					}
					return true;
				}
			});
			// In select mode a header tap toggles every item of its day; in normal mode it passes
			// that day's thumbnails to onDateClick.
			dateHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentEventMode == RECYCLER_VIEW_ITEM_EVENT_MODE_SELECT){
						String time = (String) v.getTag();
						setChildSelect(time);
						if (mEventChangeListener != null){
							mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
						}
					}else {
						if (mThumbnailClickListener != null){
							mThumbnailClickListener.onDateClick(getThumbnails((String)v.getTag()));
						}
					}
				}
			});
		}
	}

	/**
	 * Returns the first contiguous run of non-header items whose day string equals date and stops
	 * at the first mismatch after the run starts, relying on insertDate having grouped items by
	 * day. A null or empty date gives null.
	 */
	private List<ThumbnailItem> getThumbnails(String date){
		List<ThumbnailItem> lists;
		if (date == null || date.equals(""))
			return null;
		lists = new ArrayList<>();
		boolean findStart = false;
		for (int i=0;i<mContents.size();i++) {
			String next = TimeUtils.getDateFromMillis(mContents.get(i).time, true);
			if (next.equals(date) && !mContents.get(i).isDate) {
				lists.add(mContents.get(i));
				findStart = true;
			}else {
				if (findStart)
					break;
			}
		}
		return lists;
	}

	/**
	 * Besides collecting the selected items, it resets mMaxData and recounts it as the number of
	 * non-header items, so callers get a fresh total.
	 */
	private ArrayList<ThumbnailItem> getSelectItems(){
		ArrayList<ThumbnailItem> items = new ArrayList<>();
		mMaxData = 0;
		for (int i=0;i<mContents.size();i++){
			if (!mContents.get(i).isDate) {
				if (mContents.get(i).selected) {
					items.add(mContents.get(i));
				}
				mMaxData ++;
			}
		}
		return items;
	}

	/**
	 * If every item of the day is already selected, the whole day, header included, is cleared;
	 * otherwise all of it is selected. The scan stops once the run that began at the day's header
	 * ends. Example: a day with two items, one selected, makes selected() false, so the header and
	 * both items become selected.
	 */
	private void setChildSelect(String date){
		boolean hasSelect = false;
		boolean selected = selected(date);
		for (int i=0;i<mContents.size();i++){
			String time = TimeUtils.getDateFromMillis(mContents.get(i).time, true);
			if (time.equalsIgnoreCase(date)) {
				if (mContents.get(i).isDate)
					hasSelect = true;
				mContents.get(i).selected = !selected;
			}else {
				if (hasSelect)
					break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns false at the first unselected non-header item of the day and true otherwise,
	 * including when the day has no items; the scan stops once past the day's run.
	 */
	private boolean selected(String time){
		boolean hasSelect = false;
		for (int i=0;i<mContents.size();i++){
			String cmp = TimeUtils.getDateFromMillis(mContents.get(i).time, true);
			if (cmp.equalsIgnoreCase(time)) {
				if (!mContents.get(i).isDate) {
					hasSelect = true;
					if (!mContents.get(i).selected)
						return false;
				}
			}else {
				if (hasSelect){
					break;
				}
			}
		}
		return true;
	}

	/**
	 * True only when every non-header item is selected, so an empty or header-only list counts as
	 * all selected.
	 */
	private boolean selectAll(){
		boolean select = true;
		for (int i=0;i<mContents.size();i++){
			if (!mContents.get(i).isDate){
				if (!mContents.get(i).selected){
					select = false;
					break;
				}
			}
		}
		return select;
	}

	@Override
	public int getItemViewType(int position) {
		return mContents.get(position).isDate ? RECYCLER_VIEW_ITEM_TYPE_DATE : RECYCLER_VIEW_ITEM_TYPE_THUMBNAAIL;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
	}

	@Override
	public int getItemCount() {
		return mContents.size();
	}

	/**
	 * Finds the loaded item by id, marks it loaded and refreshes that row; the refresh is skipped
	 * while the RecyclerView is computing layout, where notifying would throw.
	 */
	@Override
	public void onLoadFinish(ThumbnailItem item) {
		for (int i=0;i<mContents.size();i++){
			ThumbnailItem tb = mContents.get(i);
			if (tb.id.equalsIgnoreCase(item.id)){
				mContents.get(i).load = true;
				if (!mRecyclerview.isComputingLayout()){
					notifyItemChanged(i);
				}
				break;
			}
		}
	}

	/**
	 * Drops a header that is directly followed by another header or ends the list, meaning its day
	 * was emptied by deletions. Also drops a single header left alone in the list.
	 */
	private void checkThumbnails(){
		int currentPos = 0;
		// Walks backward, so removing index i leaves the lower, not yet visited indices unchanged.
		for (int i=mContents.size()-1;i>=currentPos;i--){
			if (mContents.get(i).isDate){
				if (i == mContents.size()-1 || mContents.get(i+1).isDate){
					mContents.remove(i);
					notifyItemRemoved(i);
				}
			}
		}
		if (mContents.size() == 1 && mContents.get(0).isDate){
			mContents.remove(0);
			notifyItemRemoved(0);
		}
	}

	/**
	 * Requires this exact instance to be in mContents, then removes the first entry with the same
	 * id and decrements mMaxData; it sends no notification.
	 */
	public void deleteThumbnail(ThumbnailItem item){
		if (item == null)
			return;
		if (!mContents.contains(item))
			return;
		for (int i=0;i<mContents.size();i++){
			if (mContents.get(i).id.equalsIgnoreCase(item.id)){
				mContents.remove(i);
				mMaxData --;
				return;
			}
		}
	}

	/**
	 * Removes each item, refreshes the whole list, prunes headers left without items, then reports
	 * the selection; getSelectItems also recounts mMaxData after the removals.
	 */
	public void deleteThumbnails(List<ThumbnailItem> items){
		if (items == null || items.size() <= 0)
			return;
		for (int i=0;i<items.size();i++){
			deleteThumbnail(items.get(i));
		}
		notifyDataSetChanged();
		checkThumbnails();
		if (mEventChangeListener != null)
			mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
	}

	public void setOnThumbnailClickListener(CusPhotoGalleryView.OnThumbnailClickListener l){
		mThumbnailClickListener = l;
	}

	public void setOnEventChangeListener(OnEventModeChangeListener l){
		mEventChangeListener = l;
	}

	/**
	 * Toggles: if everything is already selected, all entries are cleared, otherwise all of them,
	 * headers included, are selected. onSelectAll receives the state from before the toggle.
	 */
	public void setSelectAll(){
		boolean one = selectAll();
		for (int i=0;i<mContents.size();i++){
			mContents.get(i).selected = !one;
		}
		if (mEventChangeListener != null){
			mEventChangeListener.onSelectItemChange(getSelectItems(), mMaxData);
			mEventChangeListener.onSelectAll(one);
		}
		notifyDataSetChanged();
	}

	public void exitSelectMode(){
		mCurrentEventMode = RECYCLER_VIEW_ITEM_EVENT_MODE_NORMAL;
		for (int i=0;i<mContents.size();i++){
			mContents.get(i).selected = false;
		}
		notifyDataSetChanged();
	}

	/**
	 * Only releases the loader's queue; the scroll listener stays attached to the RecyclerView.
	 */
	public void destroy(){
		if (mImageLoader != null)
			mImageLoader.destroyQueue();
	}

	class CusPhotoRVHolder extends RecyclerView.ViewHolder{
		ImageView content, select;
		RelativeLayout videoContainer;
		TextView videoInfoTv;
		ImageView videoIv;
		View container;
		public CusPhotoRVHolder(View itemView) {
			super(itemView);
			content = (ImageView) itemView.findViewById(R.id.thumbnailIv);
			select = (ImageView) itemView.findViewById(R.id.thumbnailSelect);
			videoContainer = (RelativeLayout) itemView.findViewById(R.id.thumbnailVideoContainer);
			videoInfoTv = (TextView) itemView.findViewById(R.id.thumbnailVideoInfoTv);
			videoIv = (ImageView) itemView.findViewById(R.id.thumbnailVideoTypeIv);
			this.container = itemView;
		}
	}

	class CusDateHolder extends RecyclerView.ViewHolder{
		TextView date, day;
		View container;
		public CusDateHolder(View itemView) {
			super(itemView);
			day = (TextView) itemView.findViewById(R.id.dayTv);
			date = (TextView) itemView.findViewById(R.id.dateTv);
			container = itemView;
		}
	}

	public interface OnEventModeChangeListener{
		void onSelectMode();
		void onSelectItemChange(ArrayList<ThumbnailItem> items, int soucrsMax);
		void onSelectAll(boolean all);
	}
}
