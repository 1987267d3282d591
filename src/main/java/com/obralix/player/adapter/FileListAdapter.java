/*
 * Binds VideoItem rows for a list or a grid, choosing the layout from the constructor flag. Each
 * row shows the last-played position, the name with or without extension as SettingManager
 * decides, a resume marker when the path matches the last-watched path, the duration, the size,
 * the extension and a cover. Rows whose thumbnail file is missing get the default cover and have
 * their video path queued once in mScanTaskQueue. addItem, addItems and removeVideo change the
 * backing list and redraw, and getContinueItem finds the last-watched row.
 */
package com.obralix.player.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.player.activities.SettingManager;
import com.obralix.player.bean.VideoItem;
import com.obralix.player.utils.ImageManager;
import com.obralix.player.utils.LastWatchedVideoUtil;
import com.obralix.player.utils.StringUtil;
import com.obralix.player.utils.TimeFormater;
import com.video.Player.popvideo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Adapter for video file list view
 */
public class FileListAdapter extends ArrayAdapter<VideoItem> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final Drawable coverDrawable;
    /**
     * Fixed at construction, so every recycled convertView was inflated from the same layout.
     */
    private final boolean isDisplayByListView;
    private final ImageManager mImageManager;
    /**
     * Paths of videos whose thumbnail file was missing, kept free of duplicates by enqueScanTask;
     * this class only appends to it.
     */
    private final Queue<String> mScanTaskQueue = new LinkedList<String>();
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Read on every getView, so a change to the extension setting shows at the next redraw.
     */
    private final SettingManager mSettingManager;

    private class ViewHolder {
        public ImageView mCoverImageView;
        public ImageView mContinueImageView;
        public TextView mFileNameTextView;
        public TextView mLastModifyTextView;
        public TextView mLastWatchTime;
        public TextView mFileSize;
        public TextView mFileType;
    }

    /**
     * Resource id 0 is passed because getView inflates its own layouts instead of using
     * ArrayAdapter's default view.
     */
    public FileListAdapter(Context context, List<VideoItem> items, boolean isDisplayByList) {
        super(context, 0, items);
        this.mInflater = LayoutInflater.from(context);
        isDisplayByListView = isDisplayByList;
        this.mContext = context;
        this.mImageManager = ImageManager.getInstance(context);
        // Loaded once and shared by every row that lacks a loadable thumbnail.
        coverDrawable = context.getResources().getDrawable(R.drawable.ic_cover);
        mSettingManager = new SettingManager(context);
    }

    /**
     * Same rule as FileExplorerAdapter's version, but reads Environment directly: the storage root
     * if mounted, otherwise "/".
     */
    public static String getExternalStoragePath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return "/";
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            if (isDisplayByListView) {
                v = mInflater.inflate(R.layout.fileitem, parent, false);
            } else {
                v = mInflater.inflate(R.layout.fileitem_grid, parent, false);
            }
        }
        final VideoItem videoItem = getItem(position);
        // A holder exists only if one was stored on this view earlier; when null, a new one is
        // filled by lookups.
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.mCoverImageView = (ImageView) v.findViewById(R.id.video_cover);
            viewHolder.mFileNameTextView = (TextView) v.findViewById(R.id.filename);
            viewHolder.mLastModifyTextView = (TextView) v.findViewById(R.id.last_modify);
            viewHolder.mContinueImageView = (ImageView) v.findViewById(R.id.continuePlay);
            viewHolder.mLastWatchTime = (TextView) v.findViewById(R.id.last_watch_time);
            viewHolder.mFileSize = (TextView) v.findViewById(R.id.fileSize);
            viewHolder.mFileType = (TextView) v.findViewById(R.id.fileType);
        }

        // 上次观看
        if (videoItem.getDateLastPlay() == 0) {
            // A last-play date of 0 is taken as never played, so the position label is hidden.
            viewHolder.mLastWatchTime.setVisibility(View.GONE);
        } else {
            viewHolder.mLastWatchTime.setVisibility(View.VISIBLE);
            // The trailing "/" makes this label read as position/duration next to the duration
            // text set below.
            viewHolder.mLastWatchTime.setText(
                    TimeFormater.getDisplayTimeAtSecond(videoItem.getTimeLastPlay())
                            + "/");
        }

        // 文件名
        if (mSettingManager.isShowFileExtension()) {
            // Display name when the extension setting is on, title otherwise.
            viewHolder.mFileNameTextView.setText(videoItem.getDisplayName());
        } else {
            viewHolder.mFileNameTextView.setText(videoItem.getTitle());
        }
        // 恢复播放

        if (videoItem.getPath().equals(LastWatchedVideoUtil.getLastWathchedVideoPath(mContext))) {
            // The last-watched path is fetched again for each row drawn and compared by exact
            // string.
            viewHolder.mContinueImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mContinueImageView.setVisibility(View.GONE);
        }

        // 时长
        viewHolder.mLastModifyTextView.setText(
                TimeFormater.getDisplayTimeAtSecond(videoItem.getDuration()));

        // 文件大小
        viewHolder.mFileSize.setText(StringUtil.formatFileSize2(videoItem.getSize()));
        // 文件后缀
        viewHolder.mFileType.setText(videoItem.getExtension());
        // 显示封面
        String thumbnailsPath = videoItem.getThumbnailsPath();
        // A path naming no file gives the default cover and queues the video. A file that exists
        // but that ImageManager returns null for only falls back to the default cover, without
        // queueing.
        if (new File(thumbnailsPath).exists()) {
            Bitmap cover = mImageManager.loadBitmap(thumbnailsPath);
            if (cover != null) {
                viewHolder.mCoverImageView.setImageBitmap(cover);
            } else {
                viewHolder.mCoverImageView.setImageDrawable(coverDrawable);
            }
        } else {
            viewHolder.mCoverImageView.setImageDrawable(coverDrawable);
            enqueScanTask(videoItem.getPath());
        }
        return v;
    }

    /**
     * contains scans the queue linearly, so each path is held at most once while it remains
     * queued.
     */
    private void enqueScanTask(String aPath) {
        if (!mScanTaskQueue.contains(aPath)) {
            mScanTaskQueue.add(aPath);
        }
    }

    public void addItem(VideoItem aVideoItem) {
        // ArrayAdapter.add already notifies while notify-on-change is on; the explicit call
        // redraws regardless of that flag.
        add(aVideoItem);
        notifyDataSetChanged();
    }

    public void addItems(List<VideoItem> aVideoItemList) {
        if (aVideoItemList == null) {
            return;
        }
        // With notification off, the loop causes one redraw for the whole batch instead of one per
        // item. It is switched back on so later add and remove calls notify again.
        setNotifyOnChange(false);
        for (VideoItem item : aVideoItemList) {
            add(item);
        }
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }

    public void removeVideo(VideoItem aVideoItem) {
        // ArrayAdapter.remove matches through VideoItem.equals, which compares ids, so the first
        // item with the same id is removed even if it is a different object.
        remove(aVideoItem);
        notifyDataSetChanged();
    }

    /**
     * Position of the last-watched video among all items, drawn or not; -2 when it is not listed.
     */
    public int getContinueItem() {
        String lastWatchedPath = LastWatchedVideoUtil.getLastWathchedVideoPath(mContext);
        // Example: items with paths a, b and c and a last-watched path of b give 1.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getPath().equals(lastWatchedPath)) {
                return i;
            }
        }
        return -2;
    }
}
