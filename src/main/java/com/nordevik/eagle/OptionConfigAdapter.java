/*
 * Shows the choices of one CameraConfig as text cells and marks the cell at the selection index.
 * Recycled cells are repainted on every bind.
 */
package com.nordevik.eagle;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordevik.eaglecontroller.CameraConfig;

import java.util.ArrayList;

/**
 * Cells of the quick-setting grid in ControlActivity: one per choice of the config, the selected
 * one highlighted. The selection is an index into config.mChoices; -1 marks none.
 */
public class OptionConfigAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<String> mList;
    private int mSelection = -1;

    public OptionConfigAdapter(Context context, CameraConfig config) {
        mInflater = LayoutInflater.from(context);
        // Keeps the config's own choice list, so the cell count and texts are read from it.
        mList = config.mChoices;
    }

    public void setSelection(int position) {
        mSelection = position;
        // Redraws the grid so the old cell loses the highlight and the new one gets it.
        notifyDataSetChanged();
    }

    public int getSelection() {
        return mSelection;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView != null) {
            // A recycled view is cast straight to TextView, which holds only while every cell
            // comes from config_popup_option_item.
            tv = (TextView) convertView;
        } else {
            tv = (TextView) mInflater.inflate(R.layout.config_popup_option_item, parent, false);
        }
        tv.setText(mList.get(position));
        // Both branches set the colors because a recycled cell may still have the highlight of
        // another position.
        if (position == mSelection) {
            tv.setTextColor(Color.BLACK);
            tv.setBackgroundResource(R.color.White);
        } else {
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundResource(android.R.color.transparent);
        }
        return tv;
    }
}
