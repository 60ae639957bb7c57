/*
 * A RelativeLayout that lets the user walk down and up a directory tree and confirm one folder.
 * init builds everything in code: a header TextView showing the current path, two divider lines, a
 * ListView of subdirectories and a footer confirm button. setPath stores the path and derives a
 * root from its first segment, and refresh lists that directory into DirectoryAdapter. Tapping a
 * row appends its name to mPath, tapping the header climbs one level but not above mRoot, and the
 * footer hands mPath and FileUtils.createable(mPath) to the registered listener.
 */
package com.nordevik.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.eagle.R;
import com.nordevik.utils.DisplayUtils;
import com.nordevik.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class CusFileBrowser extends RelativeLayout {

	private static final String TAG = "CusFileBrowser";

	/**
	 * 子item的位置params
	 */
	private RelativeLayout.LayoutParams mHeaderParam;
	private RelativeLayout.LayoutParams mTopLineParam;
	private RelativeLayout.LayoutParams mListViewParam;
	private RelativeLayout.LayoutParams mBottomLineParam;
	private RelativeLayout.LayoutParams mFootParam;

	/**
	 * 显示到导航栏的名称
	 */
	private TextView mHeadTV;

	/**
	 * 顶部的横线
	 */
	private ImageView mTopLine;

	/**
	 * 文件的列表资源
	 */
	private ListView mContent;

	/**
	 * 底部的横线
	 */
	private ImageView mBottomLine;

	/**
	 * 底部的按钮
	 */
	private TextView mFootTV;

	/**
	 * 各个部分高度
	 */
	private static final int LINT_HEIGHT = 1;
	private static final int HEADER_DRAWABLE_PADDING_DP = 10;
	private int mBarHeight;

	private static final String DISPLAY_FILE_FILTER_DOT = ".";

	/**
	 * 当前路径
	 */
	private String mPath;

	/**
	 * 根目录
	 */
	private String mRoot;

	/**
	 * 用于导航栏目录的图标
	 */
	private Drawable mHeaderLeftDrawable;

	/**
	 * 列表控件文件的图标
	 */
	private int mHeadLeftDrawableResId;
	private float mLeftDrawableHeight;
	private float mLeftDrawableWidth;

	/**
	 * 导航栏目录的图标位于字体左侧的间距
	 */
	private int mHeaderDrawablePadding;

	/**
	 * 各个分割布局的颜色
	 */
	private Drawable mLineDrawable;

	/**
	 * context对象
	 */
	private Context mContext;

	/**
	 * 导航栏部分距边界位置
	 */
	private int mHeaderPaddingLeft;
	private int mHeaderPaddingRight;

	/**
	 * item背景色
	 */
	private int mItemBackgroundResId;

	/**
	 * 布局加载器
	 */
	private LayoutInflater mInflater;

	/**
	 * 接口回调
	 */
	private OnFileBrowserChangeListener mFileBrowserListener;

	/**
	 * 点击item的监听事件
	 */
	private OnClickListener mItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DirectoryAdapter.DirHolder holder = (DirectoryAdapter.DirHolder) v.getTag();
			// Reads the folder name from the DirHolder that getView stored as the row's tag, so
			// the tag must stay a DirHolder; e.g. mPath "/sdcard" plus row "DCIM" gives
			// "/sdcard/DCIM".
			mPath = mPath + File.separator + holder.mPathNameTv.getText().toString().trim();
			refresh();
		}
	};

	/**
	 * Holds the File[] from the most recent refresh; rows are rebuilt from it after each
	 * notifyDataSetChanged.
	 */
	private DirectoryAdapter mContentAdapter;

	/**
	 * 底部按钮的字体资源id
	 */
	private int mFootTextRes;

	private int mFootTextAppearance;

	private int mHeaderTextAppearance;

	/**
	 * Every constructor stores the context before init, because init creates all child views and
	 * reads resources with it.
	 */
	public CusFileBrowser(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CusFileBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init();
	}

	public CusFileBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		/**
		 * 初始化所有的子控件
		 */
		mHeadTV = new TextView(mContext);
		mHeadTV.setId(DisplayUtils.generateId());
		mTopLine = new ImageView(mContext);
		mTopLine.setId(DisplayUtils.generateId());
		mContent = new ListView(mContext);
		mContent.setId(DisplayUtils.generateId());
		mBottomLine = new ImageView(mContext);
		mBottomLine.setId(DisplayUtils.generateId());
		mFootTV = new TextView(mContext);
		mFootTV.setId(DisplayUtils.generateId());
		mContentAdapter = new DirectoryAdapter();
		mContent.setVerticalScrollBarEnabled(false);
		mContent.setAdapter(mContentAdapter);
		/**
		 * 初始化图片资源
		 */
		mHeadLeftDrawableResId = R.drawable.ic_directory;
		mLineDrawable = getResources().getDrawable(R.drawable.file_browser_divder);
		mHeaderLeftDrawable = getResources().getDrawable(R.drawable.ic_directory_back);
		// The folder icon is decoded only to measure it, so the header's back icon gets the same
		// pixel size and the two icons line up.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mHeadLeftDrawableResId);
		mLeftDrawableWidth = bitmap.getWidth();
		mLeftDrawableHeight = bitmap.getHeight();
		// Bounds must be set here because setCompoundDrawables below draws with the drawable's
		// existing bounds rather than its intrinsic size.
		mHeaderLeftDrawable.setBounds(0, 0, (int) mLeftDrawableWidth, (int) mLeftDrawableHeight);
		/**
		 * 初始化按钮
		 */
		mFootTextRes = R.string.contents_confirm;
		mInflater = LayoutInflater.from(mContext);
		/**
		 * 初始化默认值
		 */
		mFootTextAppearance = R.style.TextAppearanceMediumMonospace;
		mHeaderTextAppearance = R.style.TextAppearanceMediumMonospace;
		mHeaderDrawablePadding = DisplayUtils.dp2px(HEADER_DRAWABLE_PADDING_DP, mContext);
		mHeaderPaddingLeft = (int) getResources().getDimension(R.dimen.setting_2nd_indent_margin_left_right);
		mHeaderPaddingRight = (int) getResources().getDimension(R.dimen.setting_2nd_indent_margin_left_right);
		mItemBackgroundResId = R.drawable.item_bg_state_list;
		mBarHeight = (int) getResources().getDimension(R.dimen.setting_item_height);
		/**
		 * 初始化LayoutParams
		 */
		mTopLineParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LINT_HEIGHT);
		mBottomLineParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LINT_HEIGHT);
		mHeaderParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
		mFootParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
		mListViewParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		/**
		 * 设置各个部分布局的位置
		 */
		mHeaderParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mFootParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Header and footer are pinned to the parent's top and bottom and the lines to them, so
		// these two rules squeeze the MATCH_PARENT list into the space between the lines.
		mListViewParam.addRule(RelativeLayout.BELOW, mTopLine.getId());
		mListViewParam.addRule(RelativeLayout.ABOVE, mBottomLine.getId());
		mTopLineParam.addRule(RelativeLayout.BELOW, mHeadTV.getId());
		mBottomLineParam.addRule(RelativeLayout.ABOVE, mFootTV.getId());

		/**
		 * 初始化导航栏并设置各个线条的图片
		 */
		mHeadTV.setHeight(mBarHeight);
		mHeadTV.setLines(1);
		mHeadTV.setSingleLine();
		mHeadTV.setWidth(LayoutParams.MATCH_PARENT);
		mHeadTV.setHeight(mBarHeight);
		mHeadTV.setBackgroundResource(mItemBackgroundResId);
		mHeadTV.setGravity(Gravity.CENTER_VERTICAL);
		// TruncateAt.MIDDLE keeps the start and end of a long path visible in the single-line
		// header.
		mHeadTV.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
		mHeadTV.setCompoundDrawablePadding(mHeaderDrawablePadding);
		mHeadTV.setTextAppearance(mContext, mHeaderTextAppearance);
		mHeadTV.setPadding(mHeaderPaddingLeft, 0, mHeaderPaddingRight, 0);
		mHeadTV.setCompoundDrawables(mHeaderLeftDrawable, null, null, null);
		mTopLine.setImageDrawable(mLineDrawable);
		mBottomLine.setImageDrawable(mLineDrawable);
		mContent.setDivider(mLineDrawable);

		/**
		 * 初始化底部按钮
		 */
		mFootTV.setLines(1);
		mFootTV.setSingleLine();
		mFootTV.setHeight(mBarHeight);
		mFootTV.setText(mFootTextRes);
		mFootTV.setGravity(Gravity.CENTER);
		mFootTV.setBackgroundResource(mItemBackgroundResId);
		mFootTV.setTextAppearance(mContext, mFootTextAppearance);
		/**
		 * 设置监听事件
		 */
		mHeadTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes up from the current path; backDirectory refreshes the list itself.
				backDirectory(mPath);
			}
		});
		mFootTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFileBrowserListener != null) {
					// Nothing is reported while no listener is set; the confirm result is the path
					// as shown in the header.
					mFileBrowserListener.onConfirm(mPath, FileUtils.createable(mPath));
				}
			}
		});
		// RelativeLayout resolves the rules by view id, so the list can be added last even though
		// it depends on both lines.
		this.addView(mHeadTV, mHeaderParam);
		this.addView(mTopLine, mTopLineParam);
		this.addView(mBottomLine, mBottomLineParam);
		this.addView(mFootTV, mFootParam);
		this.addView(mContent, mListViewParam);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * 向后回退目录
	 * 
	 * @param path
	 *            当前路径
	 */
	private void backDirectory(String path) {
		// Null or empty paths are ignored. Example: "/sdcard/DCIM/" loses its trailing separator,
		// the last "/" is at 7, and mPath becomes "/sdcard".
		if (path == null || path.equals("")) {
			return;
		}
		int position = path.lastIndexOf(File.separator);
		if (position == path.length() - 1) {
			path = path.substring(0, path.length() - 1);
			position = path.lastIndexOf(File.separator);
		}
		// A path with no separator left, such as "/" after trimming, leaves mPath unchanged.
		if (position < 0) {
			return;
		}
		mPath = path.substring(0, position);
		// Clamps to the root: with mRoot "/sdcard" and mPath "/sdcard", the cut gives "" (length 0
		// < 7), so mPath returns to "/sdcard".
		if (mRoot != null && mPath.length() < mRoot.length()) {
			mPath = mRoot;
		}
		refresh();
	}

	private void refresh() {
		// Guards a refresh before any path has been set.
		if (mPath == null) {
			return;
		}
		mHeadTV.setText(mPath);
		File path = new File(mPath);
		// Keeps entries that are not plain files and whose names do not start with "."; listFiles
		// yields null when the path cannot be listed, which the adapter shows as an empty list.
		File[] files = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (!pathname.isFile()) {
					if (!pathname.getName().startsWith(DISPLAY_FILE_FILTER_DOT)) {
						return true;
					}
				}
				return false;
			}
		});
		mContentAdapter.setDatas(files);
		mContentAdapter.notifyDataSetChanged();
	}

	private void showToast(int msgId) {
		Toast.makeText(mContext, msgId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Needs a non-null path. The root is the first segment: "/sdcard/DCIM" finds the next "/" at 7
	 * and gives "/sdcard"; "/sdcard" has none and becomes the root whole; "/" alone leaves mRoot
	 * as it was.
	 */
	private void setRoot(String path) {
		if (!path.startsWith(File.separator)) {
			path = File.separator + path;
		}
		mPath = path;
		if (path.contains(File.separator)) {
			int end = path.indexOf(File.separator, 1);
			if (end != -1) {
				mRoot = path.substring(0, end);
			} else if (path.length() > 1) {
				mRoot = path;
			}
		}
	}

	private class DirectoryAdapter extends BaseAdapter {

		private File[] files;

		public void setDatas(File[] files) {
			this.files = files;
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns a boxed 0 instead of a File when no data is set.
			return files == null ? 0 : files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The inflated row's holder is cached in its tag, so recycled rows skip findViewById;
			// files is non-null here because getCount reports 0 otherwise.
			DirHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.directory_item, parent, false);
				holder = new DirHolder();
				holder.mPathNameTv = (TextView) convertView.findViewById(R.id.pathName);
				convertView.setTag(holder);
			} else {
				holder = (DirHolder) convertView.getTag();
			}
			String dirName = files[position].getName();
			holder.mPathNameTv.setText(dirName);
			// The shared listener is attached on every bind; it identifies the row only through
			// the holder's text, not the position.
			convertView.setOnClickListener(mItemClickListener);
			return convertView;
		}

		class DirHolder {
			TextView mPathNameTv;
		}

	}

	public void setOnFileBrowserChangeListener(OnFileBrowserChangeListener l) {
		mFileBrowserListener = l;
	}

	public String getPath() {
		return mPath;
	}

	/**
	 * Null or empty input only shows a toast and keeps the current path and list.
	 */
	public void setPath(String path) {
		if (path == null || path.equals("")) {
			showToast(R.string.contents_dialog_folder_not_exit);
			return;
		}
		path = path.startsWith(File.separator) ? path : File.separator + path;
		// The root is recomputed from the new path, so setting "/storage/x" after "/sdcard/y"
		// moves the upper limit to "/storage".
		setRoot(path);
		// mPath is set to the path with its leading separator, the same value setRoot stored.
		mPath = path;
		refresh();
	}

	/**
	 * Re-reads the current directory; mPath must already be set, since setRoot dereferences it.
	 * The root is taken from mPath's first segment, so at "/sdcard/DCIM" it stays "/sdcard".
	 */
	public void refreshContents() {
		setRoot(mPath);
		refresh();
	}

	/**
	 * Implemented by callers of setOnFileBrowserChangeListener; the footer calls onConfirm once
	 * per tap.
	 */
	public interface OnFileBrowserChangeListener {
		void onConfirm(String path, boolean createable);
	}

}
