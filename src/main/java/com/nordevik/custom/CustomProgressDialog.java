/*
 * Wraps an AlertDialog, built once in the constructor, around a progress layout that holds a
 * title, a message, a spinner and a horizontal bar. The setters write straight into the inflated
 * views or forward to the dialog, so they work before or after show(). setProgressStyle chooses
 * which bar is visible, and setProgress drives the horizontal bar while replacing the message with
 * a percentage.
 */
package com.nordevik.custom;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordevik.eagle.R;

public class CustomProgressDialog{
    private AlertDialog dialog;
    private View mCustomView;
    private TextView mTitle, mMessage;
    private ProgressBar mStatusBar, mHBar;
    private View mTopTitlePanel, mContentMsgPanel;
    private Context mContext;
    private View mDivider;
    
    public CustomProgressDialog(Context context, int theme){
        mContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                theme);
        mCustomView = View.inflate(context, R.layout.custom_progress_dialog_layout,
                null);
        builder.setView(mCustomView);
        
        mTitle = (TextView)mCustomView.findViewById(R.id.alertTitle);
        mDivider = mCustomView.findViewById(R.id.titleDivider);
        mMessage = (TextView)mCustomView.findViewById(R.id.message);
        mStatusBar = (ProgressBar)mCustomView.findViewById(R.id.progressBar1);
        mHBar = (ProgressBar)mCustomView.findViewById(R.id.hProgressBar1);
        mTopTitlePanel = mCustomView.findViewById(R.id.topPanel);
        mContentMsgPanel = mCustomView.findViewById(R.id.msgPanel);
        
        // The dialog is created at once, so the field is never null and every method below can
        // forward to it.
        dialog = builder.create();
    }
    
    public CustomProgressDialog setDividerColor(String colorString) {
        mDivider.setBackgroundColor(Color.parseColor(colorString));
        return this;
    }
    
    public CustomProgressDialog setTitleColor(String colorString) {
        mTitle.setTextColor(Color.parseColor(colorString));
        return this;
    }
  
    public CustomProgressDialog setMessage(int textResId) {     
        mMessage.setText(textResId);
        return this;
    }
    
    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }
    
    public void setTitle(CharSequence text) {
        mTitle.setText(text);
    }
    
    public void setTitle(int titleResid) {
        mTitle.setText(mContext.getResources().getString(titleResid));
    }
    
    public void setCancelable(boolean flag){
        dialog.setCancelable(flag);
    }
    
    public void setButton(int whichButton, java.lang.CharSequence text,
            final DialogInterface.OnClickListener listener){
        dialog.setButton(whichButton, text, listener);
    }
    
    public void setButtonEnable(int whichButton, boolean enable) {
        // getButton returns null until the dialog has been shown and its buttons exist, so in that
        // case nothing is changed.
        Button button = dialog.getButton(whichButton);
        if(button != null) {
            button.setEnabled(enable);
        }
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public void show(){
        dialog.show();
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }
    
    public void setProgressStyle(int style){
        // Any style other than ProgressDialog.STYLE_HORIZONTAL, including STYLE_SPINNER, shows the
        // spinner and hides the horizontal bar.
        if (style == ProgressDialog.STYLE_HORIZONTAL) {
            mHBar.setVisibility(View.VISIBLE);
            mStatusBar.setVisibility(View.GONE);
        } else {
            mHBar.setVisibility(View.GONE);
            mStatusBar.setVisibility(View.VISIBLE);
        }
    }
    
    public void setProgress(int progress){
        // The value goes to the horizontal bar whatever the style, and the message is overwritten;
        // for example, progress 42 sets the bar to 42 and the message to "42%".
        mHBar.setProgress(progress);
        String text = String.valueOf(progress);
        mMessage.setText(text+"%");
    }
}
