/*
 * Shows a folder browser that starts at the external storage path. One FileExplorerAdapter serves
 * as both the list's data source and its item-click handler.
 */
package com.obralix.player.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obralix.player.adapter.FileExplorerAdapter;
import com.obralix.player.adapter.FolderListAdapter;
import com.video.Player.popvideo.R;

public class FileExplorerActivity extends Activity{

	private FileExplorerAdapter mFileExplorerAdapter;
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorerlist);
		mFileExplorerAdapter = new FileExplorerAdapter(this,FolderListAdapter.getExternalStoragePath());
		mListView = (ListView)findViewById(R.id.folder_list);
		mListView.setCacheColorHint(0);
		mListView.setAdapter(mFileExplorerAdapter);
		mListView.setOnItemClickListener(mFileExplorerAdapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go to the adapter first, with a null view. The default Activity handling runs only
		// when the adapter's onKey returns false.
		return mFileExplorerAdapter.onKey(null, keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}
}
