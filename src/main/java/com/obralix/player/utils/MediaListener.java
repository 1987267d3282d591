/*
 * Keeps one storage-removal receiver per registered context in a static map, so repeated
 * register() calls add nothing and unregister() can find the receiver to remove. Each receiver
 * toasts the no-storage warning on the context it was registered for.
 */
package com.obralix.player.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.Toast;

import com.video.Player.popvideo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Warns when external storage goes away while a registered screen is open.
 */
public class MediaListener {
	/**
	 * Holds every registered context until unregister() removes it, so each register() needs a
	 * matching unregister().
	 */
	private static final Map<Context, BroadcastReceiver> sReceivers = new HashMap<Context, BroadcastReceiver>();

	/**
	 * A context is registered once, however often this is called for it.
	 */
	public static void register(final Context context) {
		if (sReceivers.containsKey(context)) {
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// Uses the registering context, not the one passed to onReceive.
				showNoSdcardWarning(context);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file uri, so a filter without this scheme would match none of
		// them.
		filter.addDataScheme("file");
		context.registerReceiver(receiver, filter);
		sReceivers.put(context, receiver);
	}

	public static void unregister(Context context) {
		BroadcastReceiver receiver = sReceivers.remove(context);
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	public static boolean isSDCardAvailable() {
		// Only the mounted state counts; a read-only mount reports as unavailable.
		return Environment.MEDIA_MOUNTED.equals(StorageUtil.getExternalStorageState());
	}

	public static void showNoSdcardWarning(Context context) {
		Toast.makeText(context, R.string.no_sdcard, Toast.LENGTH_LONG).show();
	}
}
