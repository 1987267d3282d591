package com.obralix.player.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemUtil {

	/**
	 * Writes data to file, replacing what it held. A failed write is logged and leaves no result.
	 */
	public static void writeDataToFile(File file, byte[] data) {
		if (data == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			Log.d(FileSystemUtil.class.getSimpleName(), "Fail to write " + file + ": " + e);
		}
	}
}
