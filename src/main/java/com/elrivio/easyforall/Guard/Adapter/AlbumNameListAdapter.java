/*
 * Feeds a list view with one row per photo folder, each row showing the folder's first photo
 * (loaded by Glide), a label and a photo count. getView recycles rows through a ViewHolder stored
 * in the row's tag, so each row's child views are looked up only once. The adapter keeps the
 * caller's list by reference, so later changes to that list show up once the view is redrawn.
 */
package com.elrivio.easyforall.Guard.Adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrivio.easyforall.Guard.Beans.AlbumBean;
import com.elrivio.easyforall.R;

import java.io.File;
import java.util.ArrayList;

public class AlbumNameListAdapter extends BaseAdapter{
    private ArrayList<AlbumBean> albumNameList = new ArrayList<>();
    private Context mContext;

    public AlbumNameListAdapter(Context mContext, ArrayList<AlbumBean> albumNameList) {
        this.mContext = mContext;
        this.albumNameList = albumNameList;
    }

    @Override
    public int getCount() {
        return albumNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return  albumNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow list order and are not stable if the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; otherwise the holder saved in
        // the tag is reused.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_album_name,parent,false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        AlbumBean albumBean = albumNameList.get(position);
        Glide.with(mContext.getApplicationContext()).load(albumBean.getFirstPhotoPath()).into(holder.mAlbumPhoto);
        File dir = new File(albumBean.getPath());
        // The entry whose path equals the external storage root is the all-photos entry, so it
        // gets the string resource instead of the root folder's own name.
        if(dir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
            holder.mAlbumName.setText(R.string.all_photo);
        }else {
            holder.mAlbumName.setText(dir.getName());
        }


        // The count is turned into a String first, because passing a bare int to setText would be
        // treated as a string resource ID.
        holder.mAlbumSize.setText(albumBean.getCount()+"");
        return convertView;
    }

    /**
     * Holds the three child views of one row, found once when the row is inflated.
     */
    class ViewHolder {
        public TextView mAlbumSize;
        public TextView mAlbumName;
        public ImageView mAlbumPhoto;

        public ViewHolder(View view) {
            this.mAlbumSize = view.findViewById(R.id.album_size);
            this.mAlbumName = view.findViewById(R.id.album_name);
            this.mAlbumPhoto = view.findViewById(R.id.album_photo);
        }
    }
}
