/*
 * Builds an AlertDialog around one inflated layout, sending the standard builder setters into that
 * layout's own title, icon, message, custom and list views instead of the platform defaults. The
 * setters record whether a title or message was given, and resetUi hides the unused panels when
 * create() or show() runs. create() keeps only a weak reference to the dialog it built. show()
 * reuses that dialog while it is still reachable, and list clicks read the same reference at click
 * time to pass the dialog to the listener.
 */
package com.nordevik.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.eagle.R;

import java.lang.ref.WeakReference;

public class CustomDialogBuilder extends AlertDialog.Builder {
    /**
     * Weak, so the builder does not keep a dismissed dialog reachable; once it is cleared, show()
     * builds a new dialog.
     */
    private WeakReference<AlertDialog> mAlertDialog;
    private View mDialogView;
    private TextView mTitle, mMessage;
    private View mTopTitlePanel, mContentMsgPanel;
    private FrameLayout mContentCustomPanel;
    private ImageView mIcon;
    private ListView mListView;
    private Context mContext;
    /**
     * Set by the title and message setters and read by resetUi to decide which panels to hide;
     * both start false.
     */
    private boolean mShowTitle, mShowMsg;
    private String[] mListStringItems;
    private DialogInterface.OnClickListener mListener;
    private View mDivider;
    
    public CustomDialogBuilder(Context context, int theme) {
        super(context, theme);
        mContext = context;
        mDialogView = View.inflate(context, R.layout.custom_alert_dialog_layout, null);
        // The inflated layout is the parent builder's view, so the overridden setView below must
        // not replace it; instead it adds caller views into the custom panel.
        super.setView(mDialogView);
        mTitle = (TextView)mDialogView.findViewById(R.id.alertTitle);
        mIcon = (ImageView)mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        mMessage = (TextView)mDialogView.findViewById(R.id.message);

        mTopTitlePanel = mDialogView.findViewById(R.id.topPanel);
        mContentMsgPanel = mDialogView.findViewById(R.id.msgPanel);
        mContentCustomPanel = (FrameLayout)mDialogView.findViewById(R.id.customPanel);
        mListView = (ListView)mDialogView.findViewById(R.id.listPanel);
        mShowTitle = mShowMsg = false;
    }
    
    public CustomDialogBuilder setDividerColor(String colorString) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for a string it cannot parse.
        mDivider.setBackgroundColor(Color.parseColor(colorString));
        return this;
    }
    
    @Override
    public CustomDialogBuilder setTitle(CharSequence text) {
        mShowTitle = true;
        mTitle.setText(text);
        return this;
    }
    
    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        mShowTitle = true;        
        mTitle.setText(mContext.getString(titleId));
        return this;
    }
    
    public CustomDialogBuilder setTitleColor(String colorString) {
        mTitle.setTextColor(Color.parseColor(colorString));
        return this;
    }
    
    @Override
    public CustomDialogBuilder setMessage(int textResId) {
        mShowMsg = true;        
        mMessage.setText(textResId);
        return this;
    }
    
    @Override
    public CustomDialogBuilder setMessage(CharSequence text) {
        mShowMsg = true;           
        mMessage.setText(text);
        return this;
    }
    
    @Override
    public CustomDialogBuilder setIcon(int drawableResId) {
        mIcon.setImageResource(drawableResId);
        return this;
    }
    
    @Override
    public CustomDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }
    
    /**
     * Each call appends another child, so earlier custom views stay in the panel.
     */
    private void setCustomView(View customView) {
        mContentCustomPanel.addView(customView);
    }
    
    @Override
    public AlertDialog.Builder setView(View view) {
        // A null view is ignored rather than clearing the panel.
        if(view != null) {
            setCustomView(view);
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setItems(CharSequence[] items,
                            DialogInterface.OnClickListener listener) {
        mListener = listener;
        // When items is null, as it is from the resource overload, the array already in
        // mListStringItems is kept and used for the adapter.
        if(items != null){
            mListStringItems = new String[items.length];
            for(int i = 0; i<items.length; i++){
                mListStringItems[i] = items[i].toString();
            }
        }
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
            mListView.setAdapter(new MyAdapter(mContext, android.R.layout.simple_list_item_1,android.R.id.text1, mListStringItems));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is the item's index in mListStringItems, and the dialog passed
                    // is the one that create() last stored in the weak reference.
                    mListener.onClick(mAlertDialog.get(), position);
                }
                
            });
            if (mDialogView != null) {
                // Showing a list hides the message panel, even if setMessage was called.
                mContentMsgPanel.setVisibility(View.GONE);
            }    
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setItems(int itemsId, final DialogInterface.OnClickListener listener) {
        // Loads the strings first and then delegates with null items, so the shared path reuses
        // this array.
        mListStringItems = mContext.getResources().getStringArray(itemsId);
        return setItems(null, listener);
    }
    
    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Runs after the parent has built the dialog; the panels are the same view objects, so
        // hiding them still takes effect.
        resetUi();
        mAlertDialog = new WeakReference<AlertDialog>(dialog);
        return dialog;
    }
    
    @Override
    public AlertDialog show() {
        AlertDialog dialog;
        // While the dialog from create() is still held, it is shown again; otherwise super.show()
        // builds one.
        resetUi();
        AlertDialog existing = mAlertDialog == null ? null : mAlertDialog.get();
        if (existing == null) {
            // When no dialog is held, the layout may still be attached to an earlier dialog's
            // hierarchy; without detaching it, super.show() would add a view that already has a
            // parent and fail with IllegalStateException.
            if (mDialogView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mDialogView.getParent()).removeView(mDialogView);
            }
            dialog = super.show();
        } else {
            existing.show();
            dialog = existing;
        }
        return dialog;
    }
    
    /**
     * Only ever hides panels, so a panel stays hidden if its title or message is set after the
     * first create() or show().
     */
    private void resetUi() {
        if(!mShowTitle) {
            mTopTitlePanel.setVisibility(View.GONE);
        } 
        if(!mShowMsg) {
            mContentMsgPanel.setVisibility(View.GONE);
        }
    }

    private class MyAdapter extends ArrayAdapter<String> {

        public MyAdapter(Context context, int resource,
                int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            // Runs for every row, new or recycled, so each row gets the selector colors.
            tv.setTextColor(mContext.getResources().getColorStateList(R.color.text_color_selector));
            return tv;
        }
    }
}
