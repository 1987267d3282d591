/*
 * Reacts to storage broadcasts by driving VideoScanner. A mounted card or a scan-file request
 * starts a card scan, and an eject cancels a scan. Each branch gets the scanner through
 * getInstance(context) and checks isScanning first, so no second scan is started while one runs
 * and no cancel is sent when none is running.
 */
package com.obralix.player.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obralix.player.scanner.VideoScanner;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "Got intent with action " + action);

		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			VideoScanner videoScanner= VideoScanner.getInstance(context);
			if(!videoScanner.isScanning()){
				videoScanner.startScanSdcard();
			}
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
			VideoScanner videoScanner= VideoScanner.getInstance(context);
			if(!videoScanner.isScanning()){
				videoScanner.startScanSdcard();
			}
		}else if(action.equals(Intent.ACTION_MEDIA_EJECT)){
			VideoScanner videoScanner= VideoScanner.getInstance(context);
			if(videoScanner.isScanning()){
				videoScanner.cancelScan();
			}
		}
	}
}
