package com.obralix.player.adapter;

import android.app.Activity;

import java.io.File;

/**
 * The folder picker's adapter: the file explorer's listing, navigation and back key over folders
 * alone.
 */
public class FolderListAdapter extends FileExplorerAdapter {

    public FolderListAdapter(Activity context, String current) {
        super(context, current);
    }

    /**
     * Keeps non-hidden folders only.
     */
    @Override
    public boolean accept(File dir, String filename) {
        File file = new File(dir, filename);
        return file.isDirectory() && !file.isHidden();
    }
}
