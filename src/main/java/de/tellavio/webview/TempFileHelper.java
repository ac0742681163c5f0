/*
 * Provides files in a media-temp folder under the app cache dir for captured, picked and uploaded
 * media. The static application field must be set before any call, and file names come from
 * currentTimeMillis plus the extension.
 */
package de.tellavio.webview;

import de.lorvenix.gba.GbaApplication;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class TempFileHelper {
	public static GbaApplication application;

	public static File getTempFolder() {
		File tmpMediaFolder = new File(application.getCacheDir(), "media-temp");
		if(!tmpMediaFolder.exists()) {

			try {
				FileUtils.forceMkdir(tmpMediaFolder);
			} catch (Throwable error) {
			}
		}
		return  tmpMediaFolder;
	}

	public static File getTempFile(String extension) {
		File tmpDir = getTempFolder();
		String tmpFileName = System.currentTimeMillis() + extension;
		return new File(tmpDir, tmpFileName);
	}

	public static void clear() {
		FileUtils.deleteQuietly(getTempFolder());
	}
}
