/*
 * Main video library screen. It shows the videos stored in VideoDatabaseManger as a list or a
 * grid, and fills them from VideoScanner when the database is empty or the user asks for a scan.
 * The scan-complete callback, the ACTION_REFRESH_LIST receiver and the display-mode button rebuild
 * the adapter through fillDataByDisplayModel, which is the only place mFileAdapter is assigned.
 * setLoadState switches among the progress bar, the no-video text and the list or grid. Tapping an
 * item opens PlayerActivity with the item's path and position, and the context menu deletes a
 * video from both the database and storage.
 */
package com.obralix.player.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.player.adapter.FileListAdapter;
import com.obralix.player.bean.VideoItem;
import com.obralix.player.database.VideoDatabaseManger;
import com.obralix.player.scanner.VideoScanner;
import com.obralix.player.utils.MediaListener;
import com.iac.ads.util.ServicesHelper;
import com.video.Player.popvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends Activity implements View.OnClickListener {

	private static final int INDEX_DELETE_VIDEO = 0;

	/**
	 * Reassigned from queryAllVideoItem on load, on a refresh broadcast and on scan completion.
	 * The display-mode toggle rebuilds the adapter from this list.
	 */
	List<VideoItem> videoList = new ArrayList<VideoItem>();

	/**
	 * Broadcast action that makes the registered receiver reload the database and reselect the
	 * last tapped position.
	 */
	public static final String ACTION_REFRESH_LIST = "com.action.refresh.list";

	/**
	 * Intent extra holding the adapter position of the video to play. Item clicks and
	 * continueToPlay both send it.
	 */
	public static final String PLAYED_VIDEO_POSITION = "played_video_position";


	private static final int REQUEST_CODE_SETTING = 120;
	/**
	 * Result code from the settings screen that makes onActivityResult start a fresh scan of the
	 * root folder.
	 */
	public static final int RESULT_CODE_CHANGE_ROOT_FOLDER = 1110;

	
	private static final int MSG_DISMISS_WELCOME_ACTIVITY = 1;
	
	/**
	 * Handles only the delayed dismiss message posted by loadData. The scan callbacks also call
	 * WelcomeActivity.dismiss, so it can run more than once.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==MSG_DISMISS_WELCOME_ACTIVITY){
				WelcomeActivity.dismiss();
			}
		}
	};
	
	
	private SettingManager mSettingManager;
	/**
	 * Static, so every instance of this activity shares the mode. onCreate reloads it from
	 * SettingManager, and onClick saves it back.
	 */
	private static boolean isDisplayByListView = true;

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_REFRESH_LIST)) {
				videoList = videoDatabaseManger.queryAllVideoItem();
				mFileAdapter.clear();
				fillDataByDisplayModel(videoList,isDisplayByListView); 
				mFileAdapter.notifyDataSetChanged();
				// selectedListviewID is the position of the last tapped item, so after a refresh
				// the list returns to it. It is 0 if no item has been tapped.
				mFileList.setSelection(selectedListviewID);
			}
		}
	};

	private final VideoScanner.VideoScannerListener mVideoScannerListener = new VideoScanner.VideoScannerListener() {

		@Override
		public void onScanCancel() {

		}

		// Empties the current adapter and hides the list and grid behind the progress bar until
		// items arrive.
		@Override
		public void onScanBegin() {
			mFileAdapter.clear();
			setLoadState(STATE_LOAD_VICEO_BEGIN);
		}

		@Override
		public void onScanUpdate(VideoItem videoItem) {
			// Each found item is added straight to the current adapter, so the view grows during
			// the scan. Each call also dismisses the welcome screen, so the first item closes it.
			mFileAdapter.add(videoItem);
			setLoadState(STATE_LOADING_UPDATE);
			WelcomeActivity.dismiss();
		}

		@Override
		public void onScanComplete(List<VideoItem> videoItemList) {

			// The list is read again in the library's order, which the player's playlist follows.
			videoList = videoDatabaseManger.queryAllVideoItem();
			fillDataByDisplayModel(videoList, isDisplayByListView);
			// The success or empty state follows the scanner's own result list, not the database
			// read above. A null list counts as empty.
			if (videoItemList != null && videoItemList.size() > 0) {
				setLoadState(STATE_LOAD_VIDEO_SUCCESS);
			} else {
				setLoadState(STATE_NO_VIDEO);
			}
			WelcomeActivity.dismiss();
			Toast.makeText(getBaseContext(), R.string.scan_complete,
					Toast.LENGTH_LONG).show();
		}

	};

	private VideoDatabaseManger videoDatabaseManger;
	private FileListAdapter mFileAdapter;

	private ListView mFileList;

	private TextView mNoVideoTips;
	private ProgressBar mProgressBar;
	private Button mDisplayModelControl;

	private VideoItem selectedItem = null;

	private static final int MENU_CONTINUE = 0;
	private static final int MENU_SHARE = 1;
	private static final int MENU_RATING = 2;
	private static final int MENU_IMPORT = 3;
	private static final int MENU_SCAN = 4;
	private static final int MENU_SETTINGS = 5;

	private GridView mGridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		// Views are looked up first, because the visibility setup and loadData below both use
		// them.
		initContentView();
		// The welcome screen opens on top of this activity. It closes 2 s after load, or earlier
		// on the first scan item or when the scan completes.
		Intent intentSplash = new Intent(this,WelcomeActivity.class);
		startActivity(intentSplash);
		mSettingManager = new SettingManager(this);
		// The saved mode is read before loadData, so the first adapter is built for the right
		// view.
		isDisplayByListView = mSettingManager.isListViewModel();
		if (isDisplayByListView) {
			mFileList.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mFileList.setVisibility(View.GONE);
		}
		mDisplayModelControl.setOnClickListener(this);
		// Registered here and unregistered in onDestroy, so the refresh receiver stays active for
		// the activity's whole lifetime, not only while the screen is visible.
		registerRefreshListRecerver();
		// Any exception from the helper start is caught and ignored, so the list still loads.
		try{
			ServicesHelper.start(this);
		}catch (Exception e) {
		}
		loadData();
		
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen with no card available shows the
		// warning again.
		MediaListener.register(this);
		if(!MediaListener.isSDCardAvailable()){
			MediaListener.showNoSdcardWarning(this);
		}
	}


	/**
	 * If the database holds videos, they are shown without a scan. Otherwise an empty adapter is
	 * attached first so the views have one, and then a scan begins. The list follows every scan,
	 * also those that BootReceiver starts.
	 */
	private void loadData() {
		videoDatabaseManger = VideoDatabaseManger.getInstance(this);
		VideoScanner.getInstance(this).setScanListener(mVideoScannerListener);
		videoList = videoDatabaseManger.queryAllVideoItem();
		if (videoList != null&& videoList.size() > 0) {
			fillDataByDisplayModel(videoList,isDisplayByListView);
			setLoadState(STATE_LOAD_VIDEO_SUCCESS); 
		} else {
			fillDataByDisplayModel(videoList,isDisplayByListView); 
			startScan();
		}
		mHandler.sendEmptyMessageDelayed(MSG_DISMISS_WELCOME_ACTIVITY, 2000);
	}

	/**
	 * Scans the root folder stored in settings, not the whole card. The listener is set again
	 * before starting, so the callbacks reach this activity.
	 */
	private void startScan() {

		SettingManager dataManager = new SettingManager(this);
		String rootFolder = dataManager.getRootFolder();

		Toast.makeText(this, getString(R.string.scan_begin, rootFolder),
				Toast.LENGTH_LONG).show();

		VideoScanner videoScanner = VideoScanner.getInstance(this);
		videoScanner.setScanListener(mVideoScannerListener);
		videoScanner.startScanFolder(new File(rootFolder));
	}

	private void registerRefreshListRecerver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_REFRESH_LIST);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void initContentView() {
		mFileList = (ListView) findViewById(R.id.filelist);
		mNoVideoTips = (TextView) findViewById(R.id.no_video_tips);
		mProgressBar = (ProgressBar) findViewById(R.id.loading_bar);
		mDisplayModelControl = (Button) findViewById(R.id.displayModel);
		mGridView = (GridView) findViewById(R.id.fileGrid);
		// A cache color hint of 0 makes the list draw a transparent background while scrolling.
		mFileList.setCacheColorHint(0);
	}

	/**
	 * Each call builds a new FileListAdapter and attaches it, with the shared click and
	 * context-menu listeners, only to the view for the requested mode. The other view is hidden
	 * and keeps whatever adapter it had. The button shows the mode the user can switch to. For
	 * example, with isDisplayByListview false the grid gets the adapter and the button shows the
	 * list icon.
	 */
	private void fillDataByDisplayModel(List<VideoItem> videoList,boolean isDisplayByListview) {
		mFileAdapter = new FileListAdapter(this,videoList, isDisplayByListview);
		if (isDisplayByListview) {
			mFileList.setVisibility(View.VISIBLE);
			mDisplayModelControl.setBackgroundResource(R.drawable.btn_gridview);
			mFileList.setAdapter(mFileAdapter);
			mFileList.setOnItemClickListener(mOnItemClickListener);
			mFileList.setOnCreateContextMenuListener(mCreateContextMenuListener);
			mGridView.setVisibility(View.GONE);
		} else {
			mGridView.setVisibility(View.VISIBLE);
			mDisplayModelControl.setBackgroundResource(R.drawable.btn_listview);
			mGridView.setAdapter(mFileAdapter);
			mGridView.setOnItemClickListener(mOnItemClickListener);
			mGridView.setOnCreateContextMenuListener(mCreateContextMenuListener);
			mFileList.setVisibility(View.GONE);
		}
	}

	private final View.OnCreateContextMenuListener mCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The menu position indexes mFileAdapter, which belongs to the view that is showing.
			// selectedItem stays set after the menu closes, so onContextItemSelected can still
			// read it.
			selectedItem = (VideoItem) mFileAdapter
					.getItem(adapterMenuInfo.position);

			menu.setHeaderTitle(selectedItem.getTitle());
			menu.add(0, INDEX_DELETE_VIDEO, 0, R.string.delete);
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Delete is the only entry the menu offers. It acts only if a long-press has set
		// selectedItem.
		case INDEX_DELETE_VIDEO:
			if (selectedItem != null) {
				showDeleteVideoDialog(selectedItem);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The file is removed from storage, and the item from the adapter, only when the database
	 * delete reports at least one row. A path with no database row keeps its file.
	 */
	private void showDeleteVideoDialog(final VideoItem videoItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.notice);
		builder.setMessage(getText(R.string.msg_delete_video));
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						VideoDatabaseManger videoManger = VideoDatabaseManger
								.getInstance(FileListActivity.this);
						int deleteResult = videoManger.deleteVideoItem(videoItem
								.getPath());
						if (deleteResult > 0) {
							File videoFile = new File(videoItem.getPath());
							if (videoFile.exists()) {
								videoFile.delete();
							}
							if (mFileAdapter != null) {
								mFileAdapter.removeVideo(videoItem);
							}
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		// With cancel disabled, Back cannot close the dialog. Only the two buttons can.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Position of the last tapped item. The refresh receiver uses it to restore the selection, and
	 * it is 0 until an item is tapped.
	 */
	private int selectedListviewID = 0;
	
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(FileListActivity.this,PlayerActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			VideoItem videoItem = (VideoItem) mFileAdapter.getItem(position);
			// The video's path becomes the data URI, and the type is "video/" plus the item's MIME
			// type, so mp4 gives video/mp4. The tapped position travels in PLAYED_VIDEO_POSITION.
			intent.setDataAndType(Uri.parse(videoItem.getPath()), "video/"
					+ videoItem.getMimeType());
			intent.putExtra(PLAYED_VIDEO_POSITION, position);
			selectedListviewID = position;
			startActivity(intent);
		}
	};

	// 表示无视频
	private final int STATE_NO_VIDEO = 0;
	// 加载成功
	private final int STATE_LOAD_VIDEO_SUCCESS = 1;
	// 开始加载
	private final int STATE_LOAD_VICEO_BEGIN = 2;
	// 加载更新中
	private final int STATE_LOADING_UPDATE = 3;

	/**
	 * Each known state sets all five views. BEGIN shows only the progress bar. SUCCESS shows the
	 * list or grid for the current mode, plus the mode button. NO_VIDEO shows the tip and the
	 * button. UPDATE shows the list or grid together with the progress bar and hides the button.
	 * Any other value changes nothing.
	 */
	private void setLoadState(int state) {
		if (state == STATE_LOAD_VICEO_BEGIN) {
			mFileList.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mNoVideoTips.setVisibility(View.GONE);

			mProgressBar.setVisibility(View.VISIBLE);
			mDisplayModelControl.setVisibility(View.GONE);
		} else if (state == STATE_LOAD_VIDEO_SUCCESS) {
			if (isDisplayByListView) {
				mFileList.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				mFileList.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
			mNoVideoTips.setVisibility(View.GONE);

			mProgressBar.setVisibility(View.GONE);
			mDisplayModelControl.setVisibility(View.VISIBLE);
		} else if (state == STATE_NO_VIDEO) {
			mFileList.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			// The tip reads the root folder from settings at this moment, so it names the folder
			// currently configured.
			SettingManager dataManager = new SettingManager(this);
			String rootFolder = dataManager.getRootFolder();

			mNoVideoTips.setText(getString(R.string.no_video_tips, rootFolder));
			mNoVideoTips.setVisibility(View.VISIBLE);

			mProgressBar.setVisibility(View.GONE);
			mDisplayModelControl.setVisibility(View.VISIBLE);
		} else if (state == STATE_LOADING_UPDATE) {
			if (isDisplayByListView) {
				mFileList.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				mFileList.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
			mNoVideoTips.setVisibility(View.GONE);

			mProgressBar.setVisibility(View.VISIBLE);
			mDisplayModelControl.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are the MENU_ constants that onOptionsItemSelected matches, and items appear in
		// the order they are added.
		menu.add(0, MENU_CONTINUE, 0, R.string.menu_continue).setIcon(R.drawable.ic_menu_continue);
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_RATING, 0, R.string.menu_rating).setIcon(R.drawable.ic_menu_rating);
		menu.add(0, MENU_IMPORT, 0, R.string.menu_import).setIcon(R.drawable.ic_menu_explor);
		menu.add(0, MENU_SCAN, 0, R.string.scan).setIcon(R.drawable.ic_menu_scan);
		menu.add(0, MENU_SETTINGS, 0, R.string.setting).setIcon(R.drawable.ic_menu_setting);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CONTINUE:
			continueToPlay();
			break;
		case MENU_SHARE:
			gotoShare();
			break;
		case MENU_RATING:
			goToRating();
			break;
		case MENU_SCAN:
			startScan();
			break;
		case MENU_IMPORT:
			gotoFileExplorer();
			break;
		case MENU_SETTINGS:

			Intent intent = new Intent(this, SettingPrefenence.class);
			// Started for a result, so onActivityResult can rescan if the root folder changed.
			this.startActivityForResult(intent, REQUEST_CODE_SETTING);

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void continueToPlay(){
		if(mFileAdapter!=null){
			try{
				// A return value of -2 sends no intent. Any other value is passed as the position
				// extra with no data URI. Any exception thrown here is ignored.
				int continueItem = mFileAdapter.getContinueItem();
				if(-2!=continueItem){
					Intent intent= new Intent(this,PlayerActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.putExtra(PLAYED_VIDEO_POSITION, continueItem);
					startActivity(intent);
				}
			}catch (Exception e) {

			}
		}
	}

	String rating_url = "market://details?id=com.video.Player.popvideo";

	private void goToRating() {
		Uri uri = Uri.parse(rating_url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	static String SHARE_SUBJECT = "A Professional Video Player";
	static String SHARE_BODY = "Dear, I found a professional video player, it is totally free, you can try to use it. Search \"VPlayer(Advanced)\" in android Market to get it or download it from link below:";
	static String SHARE_CHOOSE_TITLE = "Choose Email Client";

	private void gotoShare() {
		// Plain text with a subject goes through the system chooser, so the user can pick any app
		// that accepts text/plain.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_TEXT, SHARE_BODY);
		it.putExtra(Intent.EXTRA_SUBJECT, SHARE_SUBJECT);
		it.setType("text/plain");
		startActivity(Intent.createChooser(it, SHARE_CHOOSE_TITLE));
	}

	private void gotoFileExplorer() {
		Intent intent = new Intent(this, FileExplorerActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every return from settings refreshes the adapter. Only RESULT_CODE_CHANGE_ROOT_FOLDER
		// also starts a scan.
		if (requestCode == REQUEST_CODE_SETTING) {
			if (resultCode == RESULT_CODE_CHANGE_ROOT_FOLDER) {
				startScan();
			}
			if (mFileAdapter != null) {
				mFileAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back always opens the exit dialog and reports the key as consumed. Only the confirm
		// button finishes the activity, and cancel leaves it open. Other keys fall through to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.exit_dialog_message)
					.setTitle(R.string.app_name)
					.setPositiveButton(
							R.string.exit_dialog_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton(R.string.exit_dialog_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The media listener is unregistered inside a try, so a failure there still lets the
		// refresh receiver be unregistered below.
		try{
			MediaListener.unregister(this);
		}catch (Exception e) {
			e.printStackTrace();
		}
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onClick(View v) {
		// Flips the mode, rebuilds the adapter for the new view from videoList, and then saves the
		// choice so the next onCreate starts in that mode.
		if (v.getId() == R.id.displayModel) {
			if (isDisplayByListView) {
				isDisplayByListView = false;
			} else {
				isDisplayByListView = true;
			}
			showVideoByDisplayModel(isDisplayByListView);
			mSettingManager.setIsListViewModel(isDisplayByListView);
		}
	}
	
	private void showVideoByDisplayModel(boolean isDisplayByListView) {
		fillDataByDisplayModel(videoList, isDisplayByListView);
	}
}
