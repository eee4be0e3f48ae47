package com.hi.abd.utils;

import android.os.Environment;

import java.io.File;

/**
 * Where the voice messages live: a folder on the external storage, with the own recording
 * (record.amr) that is uploaded and the downloaded messages under their server names.
 */
public class AudioFileFunc {
	private static final String AMR_FILE = "record.amr";

	/** The folder, ending with "/", made when missing; null without usable external storage. */
	public static String getAMRDirectoryPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		String path = Environment.getExternalStorageDirectory() + "/abd/amr/";
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return path;
	}

	public static String getUploadAMRFilePath() {
		String dir = getAMRDirectoryPath();
		return dir == null ? null : dir + AMR_FILE;
	}

	public static void deleteSoundFile() {
		String path = getUploadAMRFilePath();
		if (path != null) {
			new File(path).delete();
		}
	}

	public static boolean isFileExistAndNotEmpty(String fileName) {
		String dir = getAMRDirectoryPath();
		if (dir == null) {
			return false;
		}
		File file = new File(dir + fileName);
		return file.isFile() && file.length() > 0;
	}
}
