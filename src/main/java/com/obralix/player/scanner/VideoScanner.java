/*
 * Finds supported video files under a folder and records each one in the video table through
 * VideoDatabaseManger. startScanFolder starts at most one ScanFolderTask at a time. That task
 * clears the table and walks folders breadth-first through the shared mScanFolders queue. It skips
 * folders holding a ".nomedia" file and filters entries with mVideoFilter. Each matching file goes
 * through scanFile, which opens it with VideoCore for duration, size and a frame saved as a PNG
 * thumbnail, then inserts or updates its row. The listener hears begin, per-file progress,
 * completion and cancellation. cancelScan sets a flag that the task checks before each directory
 * entry.
 */
package com.obralix.player.scanner;

import android.content.Context;
import android.os.Environment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obralix.player.activities.SettingManager;
import com.obralix.player.bean.VideoItem;
import com.obralix.player.core.VideoCore;
import com.obralix.player.database.VideoDatabaseManger;
import com.obralix.player.utils.FileSystemUtil;
import com.obralix.player.utils.ImageUtil;
import com.obralix.player.utils.Log;
import com.obralix.player.utils.StorageUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class VideoScanner {

	private static String TAG = VideoScanner.class.getSimpleName();
	private final static String FILE_NAME_NO_MEDIA = ".nomedia";

	/**
	 * Thumbnails are written here, named by the hash of the video path.
	 */
	private static final String VIDEO_THUMBNAIL_SAVE_PATH = StorageUtil
			.getExternalStorageDirectory() + "/VideoPlayer/thumbnails/";

	private static VideoScanner sInstance;
	private final VideoDatabaseManger mVideoDatabaseManger;
	private final Context mContext;

	/**
	 * Volatile because cancelScan sets it on the caller's thread while doInBackground reads it on
	 * the worker thread. onPreExecute clears it for each new scan.
	 */
	private volatile boolean requireCancel = false;
	/**
	 * Lower-case extensions without a dot. isExtensionSupported, which the scan filter and the
	 * explorer both use, compares the whole extension, ignoring case.
	 */
	public static final String[] SUPPORT_EXTENSION = { "3g2", "3gp", "amv",
			"ape", "asf", "avi", "flac", "flv", "mkv", "mov", "mp4", "mpeg",
			"mpg", "rm", "rmvb", "tta", "wav", "wma", "wmv" };

	private final static int THUMBNAILS_WIDTH = 55;
	private final static int THUMBNAILS_HEIGHT = 39;

	private VideoScannerListener mScannerListener;

	/**
	 * The first Context wins, and the constructor hands that same Context to the database
	 * manager's singleton.
	 */
	public static VideoScanner getInstance(Context context) {

		if (sInstance == null) {
			sInstance = new VideoScanner(context);
		}
		return sInstance;
	}

	private VideoScanner(Context context) {

		mContext = context;
		mVideoDatabaseManger = VideoDatabaseManger.getInstance(context);

		ensureThumbnailsFolder();
	}

	/**
	 * Creates the folder and an empty ".nomedia" file inside it; createNewFile leaves an existing
	 * file alone. That marker also makes containsNoMediaFile skip this folder during scans. An
	 * IOException is only printed.
	 */
	private void ensureThumbnailsFolder() {
		File folder = new File(VIDEO_THUMBNAIL_SAVE_PATH);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File noMediaFile = new File(VIDEO_THUMBNAIL_SAVE_PATH + FILE_NAME_NO_MEDIA);
		try {
			noMediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks only the folder's direct children for a file named exactly ".nomedia". Subfolders of
	 * a skipped folder are never queued, so the whole subtree is skipped.
	 */
	private boolean containsNoMediaFile(File folder) {

		boolean isContainsNoMediaFile = false;
		if (folder != null && folder.isDirectory()) {
			File[] noMediaFiles = folder.listFiles(new NoMediaFileFilter());
			if (noMediaFiles != null && noMediaFiles.length > 0) {
				isContainsNoMediaFile = true;
			}
		}
		return isContainsNoMediaFile;
	}

	private class NoMediaFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			return FILE_NAME_NO_MEDIA.equals(filename);
		}

	}

	public void cancelScan() {
		requireCancel = true;
	}

	/**
	 * The task reference is cleared in onPostExecute and onCancelled, so this stays true until the
	 * scan has finished on the main thread.
	 */
	public boolean isScanning() {
		return mScanFolderTask != null;
	}

	/**
	 * Shared with ScanFolderTask; polling from the head while appending subfolders at the tail
	 * gives breadth-first order.
	 */
	private final Queue<File> mScanFolders = new LinkedList<File>();
	private ScanFolderTask mScanFolderTask;

	/**
	 * Does nothing while a scan is running or when external storage is not mounted. That storage
	 * check applies even if folder lies elsewhere.
	 */
	public void startScanFolder(File folder) {
		if (mScanFolderTask == null) {
			String storageState = StorageUtil.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(storageState)) {
				Log.d(TAG, "SD Card is available,scan video...");
				mScanFolderTask = new ScanFolderTask(folder);
				mScanFolderTask.execute();
			} else {
				Log.d(TAG, "SD Card is not available,will not scan video...");
			}
		}

	}

	public void startScanSdcard() {
		startScanFolder(StorageUtil.getExternalStorageDirectory());
	}
	
	private class ScanFolderTask extends
			AsyncTask<Void, VideoItem, List<VideoItem>> {

		private File mScanFolder = null;

		public ScanFolderTask(File folder) {
			mScanFolder = folder;
		}

		@Override
		protected List<VideoItem> doInBackground(Void... params) {
			VideoDatabaseManger videoDatabaseManger = VideoDatabaseManger
					.getInstance(mContext);
			// The table is emptied first, so after the scan it holds only files found by this
			// scan; a cancelled scan leaves it partly filled.
			videoDatabaseManger.deleteAllVideoItem();
			// A cancelled scan leaves its queued folders behind; they are not this root's.
			mScanFolders.clear();
			mScanFolders.add(mScanFolder);

			List<VideoItem> scanVidelList = new ArrayList<VideoItem>();
			while (!mScanFolders.isEmpty()) {
				File currentFolder = mScanFolders.poll();
				if (currentFolder.isDirectory()
						&& !containsNoMediaFile(currentFolder)) {
					// listFiles returns null for a folder that cannot be read, and that folder is
					// then skipped.
					File[] files = currentFolder.listFiles(mVideoFilter);
					if (files != null) {
						int fileLength = files.length;
						for (int i = 0; i < fileLength; i++) {
							// Returns the items found so far. The AsyncTask itself is not
							// cancelled, so this partial list reaches onPostExecute and the
							// listener's onScanComplete.
							if (requireCancel) {
								return scanVidelList;
							}
							File currentFile = files[i];
							if (currentFile.isFile()) {
								VideoItem foundItem = scanFile(currentFile);
								if (foundItem != null) {
									scanVidelList.add(foundItem);
									publishProgress(foundItem);
								}
							} else if (currentFile.isDirectory()) {
								mScanFolders.add(currentFile);
							}
						}
					}
				}
			}
			return scanVidelList;
		}

		@Override
		protected void onProgressUpdate(VideoItem... values) {
			if (mScannerListener != null) {
				mScannerListener.onScanUpdate(values[0]);
			}
		}

		@Override
		protected void onCancelled() {
			mScanFolderTask = null;
			if (mScannerListener != null) {
				mScannerListener.onScanCancel();
			}
		}

		@Override
		protected void onPostExecute(List<VideoItem> result) {
			mScanFolderTask = null;
			if (mScannerListener != null) {
				mScannerListener.onScanComplete(result);
			}
		}

		@Override
		protected void onPreExecute() {
			requireCancel = false;
			if (mScannerListener != null) {
				mScannerListener.onScanBegin();
			}
		}
	}
	/**
	 * The same path always maps to the same file name, so a rescan replaces the old thumbnail; the
	 * hash can be negative, as in "-123.png". Returns "" when cover is null.
	 */
	private String saveVideoThumbnail(String videoPath,Bitmap cover){
		String savePath = "";
		if (cover != null) {
			savePath = VIDEO_THUMBNAIL_SAVE_PATH + videoPath.hashCode()+".png";

			Log.d(TAG, "bitmap is not null,save to file system.");
			File saveFile = new File(savePath);
			if (saveFile.exists()) {
				saveFile.delete();
			}
			FileSystemUtil.writeDataToFile(saveFile,
					ImageUtil.bitmapToBytes(cover));
		}
		return savePath;
	}
	/**
	 * When MimeTypeMap has no mapping, the type is built from the extension, e.g. "abc" gives
	 * "video/abc".
	 */
	private String getMimeTypeFromExtension(String extension) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = "video/" + extension;
		}
		return mimeType;
	}

	/**
	 * The extension is taken without its dot: "clip.mp4" gives "mp4". Any exception drops
	 * the file: nothing is written and null is returned.
	 */
	public VideoItem scanFile(File currentFile) {
		// The extension is taken from the name only; scanFile does not check it against
		// SUPPORT_EXTENSION.
		String extension = getFileExtension(currentFile);
		
		Log.d(TAG, "begin to sacn:" + currentFile + ";extension=" + extension);
		final String fileName = currentFile.getName();
		final File parent = currentFile.getParentFile();
		VideoCore videoCore = new VideoCore();
		try {
			// Opening comes first, so a file VideoCore cannot open throws into the catch before
			// any record is built or written.
			videoCore.open(currentFile.getAbsolutePath(), true, true, false);
			
			VideoItem videoItem = new VideoItem();
			videoItem.setPath(currentFile.getAbsolutePath());
			videoItem.setDisplayName(fileName);
			videoItem.setSize(currentFile.length());
			videoItem.setMimeType(getMimeTypeFromExtension(extension));
			videoItem.setExtension(extension);
			videoItem.setDateAdded(System.currentTimeMillis());
			videoItem.setDateModified(currentFile.lastModified());
			
			// replace removes every occurrence, not only the suffix: "a.mp4b.mp4" with extension
			// "mp4" gives "ab".
			videoItem.setTitle(fileName.replace("."+extension, ""));
			videoItem.setDuration(videoCore.getDuration());
			videoItem.setArtist("<unknown>");
			if (parent != null) {
				videoItem.setAlbum(parent.getName());
			}
			
			String thumbnailsPath = "";
			// A frame is grabbed only when there is a video stream; otherwise the thumbnail path
			// stays "".
			if (videoCore.getVideoStreamCount() > 0) {
				final Bitmap videoCover = videoCore
						.getVideoFrame(currentFile.getAbsolutePath());
				thumbnailsPath = saveVideoThumbnail(currentFile.getAbsolutePath(), videoCover);
				videoItem.setThumbnailsPath(thumbnailsPath);
			}else{
				videoItem.setThumbnailsPath(thumbnailsPath);
			}
			videoItem.setVideoWidth(videoCore.getVideoWidth());
			videoItem.setVideoHeight(videoCore.getVideoHeight());
			
			// Chooses update when a row with the same absolute path already exists, so the path
			// stays unique among rows written here.
			if (!mVideoDatabaseManger.isVideoExist(currentFile.getAbsolutePath())) {
				mVideoDatabaseManger.insertVideoItem(videoItem);
			} else {
				mVideoDatabaseManger.updateVideoItem(videoItem);
			}
			return videoItem;
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Fail to scan file:" + fileName);
		} finally {
			// Runs on both success and failure, so VideoCore is closed even when the item is
			// returned or an exception was caught.
			videoCore.close();
		}
		return null;
	}

	/**
	 * Null or empty paths are ignored.
	 */
	public void appendScanPath(String scanPath) {
		if (!TextUtils.isEmpty(scanPath)) {
			appendScanFile(new File(scanPath));
		}
	}

	/**
	 * Only existing regular files are queued; null, missing paths and directories are dropped.
	 */
	public void appendScanFile(File scanFile) {
		if (scanFile != null && scanFile.isFile()) {
			ScanTask scanTask = new ScanTask(scanFile);
			appendScanTask(scanTask);
		}
	}

	public void appendScanTask(ScanTask scanTask) {
		mScanTasks.add(scanTask);
	}

	// Accepts directories and files with a supported extension; hidden files only when enabled in settings.
	private final FilenameFilter mVideoFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// Directories, hidden ones included, are always accepted so traversal can descend. The
			// settings are read again for each non-directory entry.
			File file = new File(dir.getAbsolutePath() + "/" + filename);
			if (!file.isDirectory()) {
				final SettingManager settingManager = new SettingManager(
						mContext);
				if (isFileSupported(file)) {
					if (settingManager.isShowHiddenFiles()) {
						return true;
					} else {
						return !file.isHidden();
					}
				}

				return false;
			}

			return true;
		}
	};

	/**
	 * Filled by appendScanTask in insertion order.
	 */
	private final Queue<ScanTask> mScanTasks = new LinkedList<ScanTask>();

	/**
	 * The extension is computed once in the constructor; setScanFile does not recompute it.
	 */
	public class ScanTask {

		private File mScanFile;
		private String mExtension;

		public ScanTask(File file) {
			mScanFile = file;
			mExtension = getFileExtension(file);
		}

		public File getScanFile() {
			return mScanFile;
		}

		public void setScanFile(File scanFile) {
			this.mScanFile = scanFile;
		}

		public String getExtension() {
			return mExtension;
		}

		public void setExtension(String extension) {
			this.mExtension = extension;
		}
	}

	/**
	 * Takes the text after the last dot: "movie.part.mkv" gives "mkv", ".nomedia" gives "nomedia",
	 * "a." gives "", and a name without a dot or a null file gives "".
	 */
	public static String getFileExtension(File file) {
		String extension = "";
		if (file != null) {
			final String fileName = file.getName();
			final int index = fileName.lastIndexOf(".");
			if (index != -1) {
				extension = fileName.substring(index + 1);
			}
		}
		return extension;
	}

	/**
	 * Null or empty gives false. Otherwise the whole string must match an entry ignoring case, so
	 * "MP4" passes and "mp4x" does not.
	 */
	public static boolean isExtensionSupported(String extension) {

		if (!TextUtils.isEmpty(extension)) {
			for (String supportedExtension : SUPPORT_EXTENSION) {
				if (extension.equalsIgnoreCase(supportedExtension)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Decided by the name alone; the file need not exist.
	 */
	public boolean isFileSupported(File file) {

		return isExtensionSupported(getFileExtension(file));

	}

	public void setScanListener(VideoScannerListener scannerListener) {
		mScannerListener = scannerListener;
	}

	/**
	 * Each callback is called from the AsyncTask's main-thread hooks, never from doInBackground.
	 */
	public interface VideoScannerListener {
		public void onScanBegin();

		public void onScanComplete(List<VideoItem> scanVidelList);

		public void onScanCancel();

		public void onScanUpdate(VideoItem videoItem);
	}
}
