/*
 * Feeds a grid of picture paths: each cell is an ImageView whose picture Glide loads from its
 * path, and refreshData replaces the list and redraws the grid.
 */
package com.elrivio.easyforall.Guard.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Cells of the photo grid, one picture path each.
 */
public class AlbumAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; getData hands back this same list.
     */
    private ArrayList<String> data;
    private Context mContext;

    public AlbumAdapter(Context mContext, ArrayList<String> data) {
        this.mContext = mContext;
        this.data = data;
    }

    public void refreshData(ArrayList<String> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public ArrayList<String> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView photo = (ImageView) convertView;
        // Only new cells get the scale type and size; a recycled convertView already has them.
        if (photo == null) {
            photo = new ImageView(mContext);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Cell height is a quarter of the screen width, so a 1080 px wide screen gives 270 px
            // rows.
            photo.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.getResources().getDisplayMetrics().widthPixels / 4));
        }
        // Glide is bound to the application context, so loads are not tied to one activity's
        // lifecycle.
        Glide.with(mContext.getApplicationContext()).load(data.get(position)).into(photo);
        return photo;
    }
}
