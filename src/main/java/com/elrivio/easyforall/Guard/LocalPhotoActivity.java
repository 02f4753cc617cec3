/*
 * Lets the user pick one local JPEG or PNG image and returns its path as the activity result. Once
 * read permission is held, a background thread queries MediaStore and builds a flat photo list
 * plus a per-folder album list whose first entry is the storage root, standing for all photos. It
 * hands both lists to the main thread through mHandler, which fills the grid. Tapping the
 * album-name label opens a bottom popup of folders, and choosing one refills the grid from that
 * folder. Tapping a grid cell returns its path with RESULT_OK. The grid and the popup share one
 * item-click listener that branches on the view ID.
 */
package com.elrivio.easyforall.Guard;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrivio.easyforall.Base.BaseActivity;
import com.elrivio.easyforall.Guard.Adapter.AlbumAdapter;
import com.elrivio.easyforall.Guard.Adapter.AlbumNameListAdapter;
import com.elrivio.easyforall.Guard.Beans.AlbumBean;
import com.elrivio.easyforall.R;
import com.elrivio.easyforall.Utils.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;

public class LocalPhotoActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "LocalPhotoActivity";
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 200;
    /**
     * Set as msg.what by the loading thread to signal that both lists are ready.
     */
    private static final int REFRESH_DATA = 1;

    private TextView mTitle;
    private GridView mAlbumPhoto;
    private TextView mAlbumName;
    private ProgressBar mLoading;
    private LinearLayout mBottomLayout;
    private ImageView mBack;
    private View mShader;

    private AlbumAdapter albumAdapter;

    /**
     * Replaced wholesale when loading finishes; the popup adapter is built from whatever this
     * holds when it opens, so a popup opened before loading ends lists nothing.
     */
    private ArrayList<AlbumBean> albumBeenList = new ArrayList<>();
    private ArrayList<String> photoList = new ArrayList<>();

    private ContentResolver mContentResolver;

    /**
     * Created without a Looper argument on the main thread, where the activity is constructed, so
     * handleMessage runs on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH_DATA) {
                // Swaps in the thread's lists; the grid adapter was built on the earlier empty
                // list, so it must be refreshed explicitly on the next lines.
                albumBeenList = msg.getData().getParcelableArrayList("data");
                photoList = msg.getData().getStringArrayList("photo_list");
                LogUtil.d(TAG,"albumBeanList size: "+albumBeenList.size());
                albumAdapter.refreshData(photoList);
                mLoading.setVisibility(View.INVISIBLE);
            }
        }
    };

    private PopupWindow bottomPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_photo);
        initView();
        initData();
        // On API 23 and up, the light status bar flag makes status bar icons dark.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
        }
    }

    private void initView(){
        mTitle = findViewById(R.id.album_title);
        mAlbumPhoto = findViewById(R.id.album);
        mAlbumName = findViewById(R.id.album_name);
        mLoading = findViewById(R.id.loading);
        mBottomLayout = findViewById(R.id.bottomLayout);
        // Posting defers this until after layout, so getHeight returns the measured bar height;
        // mShader is only read when the runnable runs, after it is assigned below.
        mBottomLayout.post(new Runnable() {
            @Override
            public void run() {
                //调整photo的位置
                RelativeLayout.LayoutParams photoLayoutParams = (RelativeLayout.LayoutParams)
                        mAlbumPhoto.getLayoutParams();
                    // Keeps the grid's last row above the bottom bar instead of under it.
                    photoLayoutParams.bottomMargin = mBottomLayout.getHeight();
                    mAlbumPhoto.setLayoutParams(photoLayoutParams);

                //调整阴影区域
                FrameLayout.LayoutParams shadeLayoutParams = (FrameLayout.LayoutParams)
                        mShader.getLayoutParams();
                shadeLayoutParams.bottomMargin = mBottomLayout.getHeight();
                mShader.setLayoutParams(shadeLayoutParams );
            }
        });
        mShader = findViewById(R.id.shade);
        mBack = findViewById(R.id.back);

        mAlbumName.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mAlbumPhoto.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()){
                case R.id.album:
                    ArrayList<String> data = albumAdapter.getData();
                    // Position indexes the list the grid currently shows, which may be one
                    // folder's files rather than photoList.
                    handleAlbumItemClick(data.get(position));
                    break;
                case R.id.album_name_list:
                    // The popup adapter wraps albumBeenList itself, so positions match; position 0
                    // is the storage root.
                    handleAlbumNameItemClick(albumBeenList.get(position).getPath());
                    bottomPopupWindow.dismiss();
                    break;
            }
        }
    };

    private void initData(){
        albumAdapter = new AlbumAdapter(LocalPhotoActivity.this,photoList);
        mAlbumPhoto.setAdapter(albumAdapter);

        mContentResolver = getContentResolver();
        // Without the permission, loading waits for onRequestPermissionsResult; the label is set
        // to all photos in both cases.
        if (ContextCompat.checkSelfPermission(LocalPhotoActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LocalPhotoActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE);
        }else {
            getImages();
        }
        mAlbumName.setText(R.string.all_photo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case REQUEST_READ_EXTERNAL_STORAGE:
                // Only the first entry is checked because exactly one permission is requested; a
                // denial or an empty result (a cancelled request) closes the page.
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImages();
                } else {
                    //用户没有同意读取内存功能，关闭当前页面
                    finish();
                }
                break;
        }
    }

    private void getImages(){
        //更新系统图库
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(Environment.getExternalStorageDirectory()));
        sendBroadcast(intent);

        //启动另外一个线程，进行相册信息的获取
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取所有照片文件夹路径、所含照片数以及照片路径列表的集合
                ArrayList<AlbumBean> albumNameBeanList = new ArrayList<>();
                ArrayList<String> photoBeanList = new ArrayList<>();
                //创建 AlbumBean 对象，并设置其 path 为最外层目录，添加到 albumNameBeanList 中
                AlbumBean album = new AlbumBean();
                albumNameBeanList.add(album);
                album.setPath(Environment.getExternalStorageDirectory().getAbsolutePath());

                AlbumBean albumNameBean;
                int totalCount = 0;
                // Records the parent folders that already have an entry, so each folder gets
                // exactly one AlbumBean, taken from its first row.
                HashSet<String> nameSet = new HashSet<>();
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Matches either MIME type and sorts by DATE_MODIFIED with no direction, which SQL
                // treats as ascending, so the oldest rows come first.
                Cursor cursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[] { "image/jpeg", "image/png" },
                        MediaStore.Images.Media.DATE_MODIFIED);

                // A null cursor skips the loop, leaving only the root entry with a count of 0 and
                // an empty photo list.
                while (cursor != null && cursor.moveToNext()) {
                    //getColum只能根据colum来获取，所以先获取Album.DATA的列的index，再根据index获取String路径
                    String path = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Images.Media.DATA
                    ));
                    File file = new File(path);
                    String parent = file.getParent();
                    //只处理位于外部存储路径下的文件
                    if (parent.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        totalCount++;
                        //符合条件的就添加到 photoBeanList
                        photoBeanList.add(file.getAbsolutePath());

                        if (!nameSet.contains(parent)) {
                            nameSet.add(parent);
                            //创建 AlbumBean 对象，并设置相应参数，添加到 albumNameBeanList
                            albumNameBean = new AlbumBean();
                            albumNameBean.setPath(parent);
                            // The folder count comes from listing the directory, not from the
                            // cursor, so it can differ from how many rows the cursor has for that
                            // folder. Any name containing .jpg, .png or .jpeg counts; a folder that
                            // cannot be listed counts 0.
                            File[] photos = file.getParentFile().listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                        return pathname.getName().toLowerCase().contains(".jpg")
                                                || pathname.getName().toLowerCase().contains(".png")
                                                || pathname.getName().toLowerCase().contains(".jpeg");
                                }
                            });
                            albumNameBean.setCount(photos == null ? 0 : photos.length);
                            // Because of the ascending sort, this is the earliest-modified image
                            // the cursor returned for this folder.
                            albumNameBean.setFirstPhotoPath(path);
                            albumNameBeanList.add(albumNameBean);
                        }
                    }
                    LogUtil.d(TAG,"path: "+path);
                }
                if (cursor != null) {
                    cursor.close();
                }

                //给最外层目录的 count 设定为获取的照片总数
                album.setCount(totalCount);

                // The keys must match those read in handleMessage.
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("data",albumNameBeanList);
                bundle.putStringArrayList("photo_list",photoBeanList);
                Message msg = mHandler.obtainMessage();
                msg.setData(bundle);
                msg.what = REFRESH_DATA;
                mHandler.sendMessage(msg);
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.album_name:
                showAlbumNameWindow();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    private void showAlbumNameWindow() {
        View view = LayoutInflater.from(LocalPhotoActivity.this).inflate
                (R.layout.layout_album_name,null,false);
        initAlbumNameView(view);

        // A new popup and adapter are built on each opening, so they reflect albumBeenList as it
        // is at that moment.
        bottomPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable is what lets a PopupWindow dismiss on outside touches; the
        // translucent black also dims the area behind the list.
        ColorDrawable dw = new ColorDrawable(0x4D000000);
        bottomPopupWindow.setBackgroundDrawable(dw);
        bottomPopupWindow.setFocusable(true);
        bottomPopupWindow.setOutsideTouchable(true);
        // The shade stays visible while the popup is open and is hidden again by the dismiss
        // listener below.
        mShader.setVisibility(View.VISIBLE);
        // 设置动画
        bottomPopupWindow.setAnimationStyle(R.style.bottompopuwindow_anim_style);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

        // With Gravity.BOTTOM, y is the distance up from the screen's bottom edge. For example,
        // with a 2000 px screen, a bar bottom of 1900, outRect.top of 60 and a bar height of 120,
        // y = 2000 - 1900 - 60 + 120 = 160, which puts the popup's bottom at the bar's top edge.
        bottomPopupWindow.showAtLocation(mAlbumName, Gravity.BOTTOM, 0,
                dm.heightPixels - mBottomLayout.getBottom() - outRect.top + mBottomLayout.getHeight());

        bottomPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mShader.setVisibility(View.GONE);
            }
        });
    }

    private void initAlbumNameView(View view) {
        ListView albumNameListView = view.findViewById(R.id.album_name_list);
        AlbumNameListAdapter albumNameListAdapter = new AlbumNameListAdapter(LocalPhotoActivity.this,albumBeenList);
        albumNameListView.setAdapter(albumNameListAdapter);
        albumNameListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The caller reads the chosen path from the "photo_path" extra.
     */
    private void handleAlbumItemClick(String photoPath) {
        Intent i = new Intent();
        i.putExtra("photo_path",photoPath);
        setResult(RESULT_OK,i);
        finish();
    }

    private void handleAlbumNameItemClick(String path) {
        File dir = new File(path);
        ArrayList<String> list = new ArrayList<String>();
        //如果文件夹路径等于外部存储器路径，则显示全部图片
        if(dir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
            mAlbumName.setText(R.string.all_photo);
            // Shares the photoList reference rather than copying it.
            list = photoList;
        }else{
            mAlbumName.setText(dir.getName());
            //获取该文件夹下的所有图片文件
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().toLowerCase().contains(".jpg")
                            || pathname.getName().toLowerCase().contains(".png")
                            || pathname.getName().toLowerCase().contains(".jpeg");
                }
            });
            //将文件路径添加到list中
            for(int i=0;files != null && i<files.length;i++){
                list.add(files[i].getAbsolutePath());
            }
        }
        //刷新数据
        albumAdapter.refreshData(list);
    }
}
