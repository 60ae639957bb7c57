/*
 * Collects a feedback message, an optional title and up to six pictures, then hands them to Mail
 * for sending. Pictures come from the camera or a picker, and onActivityResult passes the chosen
 * Uri to BitmapFactoryTask. The task downsamples and saves the image off the UI thread, records it
 * in mPictures and returns a thumbnail, which addPictureAction places in the strip. mPictures is
 * shared by the UI thread and the task, so every access locks it. Mail reports progress through
 * start() and finish(int), and a successful send clears the form and closes the activity.
 */
package com.nordevik.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.TimeUtils;
import com.nordevik.utils.Utils;
import com.nordevik.utils.mail.Mail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackActivity extends Activity implements View.OnClickListener, Mail.OnSendListener {

    /**
     * Intent extra carrying the camera firmware info.
     */
    public static final String INTENT_CODE_FW = "intent.code.fw";

    /**
     * Once mPictures holds this many entries, refreshUI disables the add button.
     */
    private static final int FEED_BACK_ADD_PICTURES_MAX_NUMBER = 6;

    /**
     * Target width and height handed to getSmallBitmap before a picture is saved and attached.
     */
    private static final int COMPRESS_IMAGE_MAX_SIZE = 720;

    private static final String TAG = FeedbackActivity.class.getName();

    /**
     * Bundle key under which mCurrentUri survives activity recreation.
     */
    private static final String STATE_CURRENT_URI = "state.current.uri";

    private LayoutInflater mInflater;
    /**
     * Keyed by the last path segment of the picked Uri and valued by the path of the saved,
     * downsampled copy; its values become the mail attachments. It is guarded by its own monitor
     * because BitmapFactoryTask writes it from a background thread.
     */
    private HashMap<String, String> mPictures;

    /**
     * Either the camera output target set before launching the camera or the Uri a picker
     * returned; BitmapFactoryTask decodes whichever was set last.
     */
    private Uri mCurrentUri;

    /**
     * Holds either the picture-source chooser or, once sending starts, the send progress dialog;
     * each replaces the other.
     */
    private Dialog mDialog;
    private EditText mTitleEt;
    private EditText mContentEt;
    private View mAddPicturesV;
    private TextView mMaxNumberTv;
    private LinearLayout mAddPictureContainer;
    private MenuItem mSubmitItem;

    private static final int REQ_CODE_CAMERA = 1;
    private static final int REQ_CODE_GALLERY = 2;
    private static final int REQ_CODE_GALLERY_AFTER_KITKAT = 3;

    private Context mContext;
    private String mCameraInfo;

    private Animation mProgressAnim;
    private View mProgressContainer;
    private WindowManager mWindowManager;
    /**
     * Shared by the picture-loading overlay and the send progress dialog; whichever was built last
     * owns it.
     */
    private ImageView mProgressIv;
    private BitmapFactoryTask mBitmapTask;

    private Animation mProgressTvAnim;
    private TextView mProgressTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = getLayoutInflater();
        mPictures = new HashMap<String, String>();
        if (savedInstanceState != null) {
            // Restores the camera target so a camera result can still be decoded after the
            // activity was recreated while the camera app was in front.
            mCurrentUri = savedInstanceState.getParcelable(STATE_CURRENT_URI);
        }
        getActionBar().setDisplayShowHomeEnabled(false);
        mProgressAnim = AnimationUtils.loadAnimation(this, R.anim.detail_img_loading);
        mProgressTvAnim = AnimationUtils.loadAnimation(this, R.anim.feed_back_tv_transfer);
        mWindowManager = getWindowManager();
        mContext = this;
        setUpUI();
    }

    private void setUpUI() {
        setContentView(R.layout.activity_feedback);
        mAddPictureContainer = (LinearLayout) findViewById(R.id.photoContainer);
        mAddPicturesV = findViewById(R.id.addPictures);
        mAddPicturesV.setOnClickListener(this);
        mTitleEt = (EditText) findViewById(R.id.titleTv);
        mContentEt = (EditText) findViewById(R.id.contentEt);
        mMaxNumberTv = (TextView) findViewById(R.id.pictureNumTv);
        refreshUI();
    }

    /**
     * Builds a square tile in which the thumbnail fills a grey FrameLayout and a delete badge, a
     * quarter of the tile's edge, sits at the top right. The FrameLayout is tagged with the
     * picture key and the badge with the FrameLayout, so the click handler finds both without
     * extra fields. A null bitmap adds nothing.
     */
    private void addPictureAction(final Bitmap bitmap, String key) {
        if (bitmap != null) {
            int size = (int) getResources().getDimension(R.dimen.feedback_picture_size);
            FrameLayout container = new FrameLayout(mContext);
            ImageView iv = new ImageView(mContext);

            iv.setImageBitmap(bitmap);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            par.gravity = Gravity.CENTER;

            container.setTag(key);
            container.addView(iv, par);
            container
                    .setBackgroundColor(getResources().getColor(R.color.Grey500));
            ImageView deleteIv = new ImageView(mContext);
            deleteIv.setImageResource(R.drawable.ic_feedback_picture_delete);
            FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(size / 4, size / 4);
            deleteParams.gravity = Gravity.RIGHT | Gravity.TOP;
            container.addView(deleteIv, deleteParams);

            deleteIv.setTag(container);
            deleteIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FrameLayout container = (FrameLayout) v.getTag();
                    String key = (String) container.getTag();
                    // The entry and tile are removed only if the key is still present, so a
                    // repeated tap on an already removed tile does nothing.
                    synchronized (mPictures) {
                        if (mPictures.containsKey(key)) {
                            mPictures.remove(key);
                            mAddPictureContainer.removeView(container);
                            refreshUI();
                        }
                    }
                }
            });
            // Inserting at childCount - 1 places the new tile just before the strip's last child,
            // which therefore stays at the end.
            int index = mAddPictureContainer.getChildCount() - 1;
            int margin = (int) getResources().getDimension(R.dimen.feedback_picture_margin_left);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = margin;
            mAddPictureContainer.addView(container, index, params);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Re-read on every resume, so mCameraInfo follows the Intent currently set on the
        // activity.
        String info = intent.getStringExtra(INTENT_CODE_FW);
        mCameraInfo = info;
    }

    /**
     * Reads the picture count under the lock. For example, with 5 pictures the add button stays
     * enabled and the label shows 5, while with 6 it is disabled.
     */
    private void refreshUI() {
        int count;
        synchronized (mPictures) {
            count = mPictures.size();
        }
        if (count < FEED_BACK_ADD_PICTURES_MAX_NUMBER) {
            mAddPicturesV.setEnabled(true);
        } else {
            mAddPicturesV.setEnabled(false);
        }
        mTitleEt.clearFocus();
        mContentEt.clearFocus();
        mMaxNumberTv.setText(String.format(getString(R.string.feedback_picture_number_max),
                count));
    }

    private void selectPicture() {
        // Any chooser still on screen is closed before a new one replaces mDialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.AlertDialogCustom);
        builder.setItems(R.array.add_picture_action, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item positions follow the order of R.array.add_picture_action: 0 opens the
                // camera and 1 the picker, and any other index does nothing.
                switch (which) {
                    case 0:
                        selectFromCamera();
                        break;
                    case 1:
                        selectFromGallery();
                        break;
                }
            }
        });
        builder.setTitle(R.string.feedback_picture_src);
        mDialog = builder.create();
        mDialog.show();

        // The platform title divider is looked up by resource name and recoloured only if the
        // dialog has one.
        int dividerId = mDialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = mDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundResource(R.color.OrangeRed);
        }
    }

    private void selectFromGallery() {

        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // From API 19 the document picker is used under its own request code, and older versions
        // use GET_CONTENT; onActivityResult handles both codes the same way.
        if (Build.VERSION.SDK_INT >= 19) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            AppActiveUtils.startActivityForResult(mContext, intent, REQ_CODE_GALLERY_AFTER_KITKAT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            AppActiveUtils.startActivityForResult(mContext, intent, REQ_CODE_GALLERY);
        }
    }

    private void selectFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a file in the storage root named from today's date plus .JPG. The
        // Uri is kept in mCurrentUri because the camera branch of onActivityResult reads nothing
        // from the result Intent.
        mCurrentUri = Uri.fromFile(new File(FileUtils.getStorageRoot(), TimeUtils.getStringToday() + ".JPG"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentUri);
        startActivityForResult(intent, REQ_CODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Canceled or failed picks are ignored and leave mCurrentUri as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_CAMERA:
                    // the camera wrote its picture to mCurrentUri already
                    break;
                case REQ_CODE_GALLERY:
                    mCurrentUri = intent.getData();
                    break;
                case REQ_CODE_GALLERY_AFTER_KITKAT:
                    mCurrentUri = intent.getData();
                    break;
            }
            // A task still running for an earlier pick is cancelled and dropped, so mBitmapTask
            // refers to the latest one.
            if (mBitmapTask != null) {
                mBitmapTask.cancel(true);
                mBitmapTask = null;
            }
            mBitmapTask = new BitmapFactoryTask();
            mBitmapTask.execute(mCurrentUri);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_menu, menu);
        mSubmitItem = menu.findItem(R.id.action_submit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id) {
            case R.id.action_submit:
                submitAction();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void submitAction() {
        String title = mTitleEt.getText().toString().trim();
        String content = mContentEt.getText().toString().trim();
        // Content shorter than 10 characters after trimming is rejected with a toast, and the
        // title may be empty; for example, "  too short " trims to 9 characters and is refused.
        if (content.length() < 10) {
            showShortToast(R.string.feedback_description_min_number);
        } else {
            Mail mail = new Mail(mContext);
            ArrayList<String> attachment = new ArrayList<String>();
            // Only the saved file paths are attached, and HashMap iteration has no defined order,
            // so attachment order need not match the strip.
            synchronized (mPictures) {
                Iterator<Map.Entry<String, String>> pictures = mPictures.entrySet().iterator();
                while (pictures.hasNext()) {
                    Map.Entry<String, String> entity = pictures.next();
                    attachment.add(entity.getValue());
                }
            }
            // haveAttachment is set in both branches, but attachment is assigned only when at
            // least one picture exists.
            if (attachment.size() > 0) {
                mail.haveAttachment = true;
                mail.attachment = attachment;
            } else {
                mail.haveAttachment = false;
            }
            // If the package lookup fails, the version name is sent as null and the code as -1.
            mail.apVersionName = getApVersion();
            mail.apVersionCode = getApVersionCode();
            mail.fwInfo = mCameraInfo;
            mail.setOnSendListener(this);
            // Results come back through start() and finish(int) because this activity registered
            // itself as the send listener.
            mail.send(content, title);
        }
    }

    /**
     * Returns this package's versionName, or null if the package lookup throws.
     */
    private String getApVersion() {
        String version = null;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns this package's versionCode, or -1 if the package lookup throws.
     */
    private int getApVersionCode() {
        int versionCode = -1;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @Override
    public void start() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View progressContainer = mInflater.inflate(R.layout.feed_back_send_progress_bar, null, false);
        mDialog.setContentView(progressContainer);
        mProgressIv = (ImageView) progressContainer.findViewById(R.id.feedBackProgressIv);
        mProgressTv = (TextView) progressContainer.findViewById(R.id.feedBackProgressTv);
        mProgressIv.startAnimation(mProgressAnim);
        mProgressTv.startAnimation(mProgressTvAnim);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.5f;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void finish(int resultCode) {

        mProgressIv.clearAnimation();
        mProgressTv.clearAnimation();

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        Toast.makeText(mContext, Mail.getResultMsg(resultCode), Toast.LENGTH_LONG).show();
        if (resultCode == Mail.CODE_MAIL_OK) {
            mTitleEt.setText("");
            mContentEt.setText("");
            synchronized (mPictures) {
                mPictures.clear();
            }
            // Removing child 0 once per tile leaves only the final child; with 3 tiles plus that
            // child, count is 3, and three removals leave one view.
            int count = mAddPictureContainer.getChildCount() - 1;
            for (int i = 0; i < count; i++) {
                if (i < count && mAddPictureContainer.getChildCount() > 1) {
                    View childView = mAddPictureContainer.getChildAt(0);
                    mAddPictureContainer.removeView(childView);
                }
            }
            refreshUI();
            finish();
        }
    }

    private void showShortToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    private void showShortToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    private void showLongToast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
    }

    private void showLongToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.addPictures:
                selectPicture();
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCurrentUri is saved because the camera branch of onActivityResult relies on this stored
        // target rather than on the result Intent.
        outState.putParcelable(STATE_CURRENT_URI, mCurrentUri);
    }

    /**
     * Turns a picked Uri into a saved, downsampled JPEG and a square thumbnail, with a small
     * animated overlay shown meanwhile. name is set in doInBackground and read in onPostExecute to
     * tag the tile.
     */
    class BitmapFactoryTask extends AsyncTask<Uri, Void, Bitmap> {
        String name;
        /**
         * Tile edge in pixels, read once when the task is created; thumbnails are cut to this
         * square.
         */
        int pictureSize = (int) getResources().getDimension(R.dimen.feedback_picture_size);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A 100x100 translucent, centred window of system-alert type is added straight to the
            // WindowManager, outside the activity layout, and onPostExecute removes it.
            mProgressContainer = mInflater.inflate(R.layout.feed_back_progress_bar, null,false);
            mProgressIv = (ImageView) mProgressContainer.findViewById(R.id.progressIv);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(100, 100);
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.CENTER;
            mWindowManager.addView(mProgressContainer, params);
            mProgressIv.startAnimation(mProgressAnim);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            Uri uri = params[0];
            Bitmap result = null;
            name = uri.toString().substring(uri.toString().lastIndexOf("/") + 1);
            boolean known;
            synchronized (mPictures) {
                known = mPictures.containsKey(name);
            }
            // A Uri whose key is already in mPictures is skipped and yields null, so the same
            // picture is not added twice.
            if (!known) {
                try {
                    ContentResolver temp = getContentResolver();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(temp, uri);
                    // The full-size bitmap is downsampled toward 720 by 720 before saving.
                    Bitmap smallBitmap = getSmallBitmap(bitmap, COMPRESS_IMAGE_MAX_SIZE,
                            COMPRESS_IMAGE_MAX_SIZE);
                    String fileName = name.endsWith(".JPG") ? name : name + ".JPG";
                    String filePath = FileUtils.saveBitmap(smallBitmap, fileName);
                    // When saving fails, the picture is neither recorded nor shown.
                    if (filePath == null) {
                        return null;
                    }
                    // The saved copy is also registered in the system media store.
                    MediaStore.Images.Media
                            .insertImage(getContentResolver(), filePath, fileName, "image");
                    if (smallBitmap == null) {
                        result = null;
                    } else {
                        // The map entry is written only after the file is saved, so submitAction
                        // attaches saved files.
                        synchronized (mPictures) {
                            mPictures.put(name, filePath);
                        }
                        // extractThumbnail scales and centre-crops to the square tile size.
                        result = ThumbnailUtils.extractThumbnail(smallBitmap, pictureSize, pictureSize);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                addPictureAction(result, name);
            }
            // The overlay is removed even when no picture was added, and refreshUI then updates
            // the count and the add button.
            mProgressIv.clearAnimation();
            mWindowManager.removeView(mProgressContainer);
            refreshUI();
        }

        /**
         * Encodes the bitmap to JPEG at quality 100 and reads only the bounds of those bytes. It
         * lets Utils.calculateInSampleSize pick a sample size for the requested size, then decodes
         * the same bytes again with that sampling.
         */
        public Bitmap getSmallBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bytes = baos.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            Bitmap smallBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return smallBitmap;
        }
    }

}
