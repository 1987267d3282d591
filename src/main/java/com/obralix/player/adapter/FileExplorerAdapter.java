/*
 * Lists the subfolders and playable video files of one directory for an AdapterView, and handles
 * navigation itself. A click on a folder relists through setDirectory. A click on a file starts
 * PlayerActivity with its path and finishes the host activity. The back key climbs one level until
 * the external storage root is reached. setDirectory replaces mFile, mFileList and mCurrentPath
 * together and every other method reads that state, and the adapter is also its own
 * FilenameFilter, dropping hidden entries and files whose extension VideoScanner rejects.
 */
package com.obralix.player.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.player.activities.PlayerActivity;
import com.obralix.player.scanner.VideoScanner;
import com.obralix.player.utils.StorageUtil;
import com.video.Player.popvideo.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A special adapter for display folder structure
 */
public class FileExplorerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnKeyListener, FilenameFilter {

    /**
     * Filtered, name-sorted entries of mFile, rebuilt as a new Vector on each setDirectory call,
     * so positions from getView and onItemClick index the latest listing.
     */
    private Vector<File> mFileList;
    /**
     * Directory being shown; onKey takes its parent to move up.
     */
    private File mFile;
    private String mCurrentPath;

    /**
     * Used to inflate rows, launch the player, set the title and finish once a file is picked.
     */
    private final Activity mContext;

    class ViewHolder {
        public TextView aTextView;
        public ImageView aImageView;
    }

    /**
     * The comparator used to sort files by name
     */
    private class SortByTitle implements Comparator {
        /**
         * Plain String.compareTo on names, so ordering is case-sensitive and folders mix with
         * files: "B.mp4" sorts before "a" because uppercase letters have lower code points.
         */
        public int compare(Object object1, Object object2) {
            File file1 = (File) object1;
            File file2 = (File) object2;

            return file1.getName().compareTo(file2.getName());
        }
    }

    /**
     * Returns the storage root only when StorageUtil reports MEDIA_MOUNTED, otherwise "/"; onKey
     * compares mCurrentPath to this string to decide when to stop climbing.
     */
    public static String getExternalStoragePath() {
        boolean sdCardExist = StorageUtil.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            return StorageUtil.getExternalStorageDirectory().getAbsolutePath();
        }
        return "/";
    }

    public FileExplorerAdapter(Activity context, String current) {
        mContext = context;
        setDirectory(current);
    }

    /**
     * Lists current through accept(), sorts the entries by name and refreshes the view. When
     * listFiles returns null, the list is left empty; mCurrentPath still names current, so back
     * climbs from it.
     */
    private void setDirectory(String current) {
        mFile = new File(current);
        if (mFile != null) {
            // listFiles runs accept on each entry, so the array holds only visible folders and
            // supported files; it is null when the path is not a readable directory.
            File[] files = mFile.listFiles(this);
            mFileList = new Vector<File>();
            mCurrentPath = mFile.getAbsolutePath();
            if (files != null) {
                for (final File f: files) {
                    mFileList.add(f);
                }
                Collections.sort(mFileList, new SortByTitle());
            }
            // Both the constructor and navigation depend on this so attached views redraw from the
            // new list.
            notifyDataSetChanged();
        }
    }

    public String getCurrentPath() {
        return mCurrentPath;
    }

    public int getCount() {
        return mFileList.size();
    }

    public Object getItem(int position) {
        return mFileList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.fileexploreritem, parent, false);
        } else {
            view = convertView;
        }

        ViewHolder aViewHolder = new ViewHolder();
        aViewHolder.aTextView = (TextView) view.findViewById(R.id.filename);
        aViewHolder.aImageView = (ImageView) view.findViewById(R.id.image);

        File file = mFileList.get(position);
        // Folders get the folder icon; every other entry, which accept admitted only as a
        // supported video, gets the cover icon.
        if (file.isDirectory()) {
            aViewHolder.aImageView.setBackgroundResource(R.drawable.ic_folder);
        } else {
            aViewHolder.aImageView.setBackgroundResource(R.drawable.ic_cover);
        }

        aViewHolder.aTextView.setText(file.getName());
        return view;
    }

    private boolean isFileCanUsed(File aFile) {
        if (aFile == null) {
            return false;
        }
        return VideoScanner.isExtensionSupported(VideoScanner.getFileExtension(aFile));
    }

    /**
     * Hidden entries are rejected before the folder test, so a hidden folder never appears.
     * Example: under "/sdcard", ".thumbs" is rejected, a "Movies" folder is accepted, and "a.txt"
     * passes only if VideoScanner supports its extension.
     */
    public boolean accept(File dir, String filename) {
        boolean isAccepted = false;
        File file = new File(dir.getAbsolutePath() + "/" + filename);
        if (!(file.isHidden())) {
            if (file.isDirectory()) {
                isAccepted = true;
            } else if (isFileCanUsed(file)) {
                isAccepted = true;
            }
        } else {
            return false;
        }
        return isAccepted;
    }

    /**
     * TODO has risk, if mCurrent Folder is other mount path, such as usb,
     * onKey will be failed.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns true only when it moved up, so at the storage root the back key falls through to
        // the caller.
        boolean isHandle = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mCurrentPath.equals(getExternalStoragePath())) {
                String parentPath = mFile.getParentFile().getAbsolutePath();
                setDirectory(parentPath);
                isHandle = true;
            }
        }
        return isHandle;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mFileList directly, so it must come from the listing now on screen.
        File aFile = mFileList.get(position);
        if (aFile.isFile()) {
            Intent aIntent = new Intent(mContext, PlayerActivity.class);
            aIntent.setAction(Intent.ACTION_VIEW);
            aIntent.setData(Uri.parse(aFile.getPath()));
            mContext.startActivity(aIntent);
            // Finishing removes the explorer from the back stack once playback starts.
            mContext.finish();
        }
        if (aFile.isDirectory()) {
            setDirectory(aFile.getAbsolutePath());
            mContext.setTitle(getCurrentPath());
        }
    }
}
