/*
 * Lets the user pick a folder, starting at the external storage path, as the root folder for
 * scans. A FolderListAdapter supplies the entries, handles item clicks and tracks the current
 * path. The confirm button stores that path through SettingManager and closes the screen, and
 * cancel only closes it.
 */
package com.obralix.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.obralix.player.adapter.FolderListAdapter;
import com.video.Player.popvideo.R;

public class FolderListActivity extends Activity implements View.OnClickListener{
	public static final int REQUEST_CODE_SELECT_PATH=100;
	public static final String KEY_SELECTED_PATH = "SelectedPath";
	private FolderListAdapter mFileAdapter;
	private ListView mFileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderlist);
		mFileAdapter = new FolderListAdapter(this,FolderListAdapter.getExternalStoragePath());
		mFileList = (ListView)findViewById(R.id.folder_list);
		mFileList.setAdapter(mFileAdapter);
		mFileList.setOnItemClickListener(mFileAdapter);
		mFileList.setCacheColorHint(0);
		setTitle(mFileAdapter.getCurrentPath());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go to the adapter first. The superclass handles them only when the adapter returns
		// false.
		return mFileAdapter.onKey(null, keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm) {

			String path = mFileAdapter.getCurrentPath();

			SettingManager dataManager = new SettingManager(this);
			String rootFolder = dataManager.getRootFolder();
			// The change broadcast is sent only when the chosen path differs from the stored one.
			// The path is stored in both cases, after any broadcast.
			if (!rootFolder.equals(path)) {
				Intent intent=new Intent("intent.core.rootfolder.change");
				this.sendBroadcast(intent);
			}
			dataManager.setRootFolder(path);
			finish();
		} else if (v.getId() == R.id.btn_cancel) {
			finish();
		}
		
	}
}
