/*
 * Reads a media item's length in milliseconds by preparing a throwaway MediaPlayer on it. Any
 * exception is printed and gives 0. The player is reset and released in every case.
 */
package de.lorvenix.gba.component;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class VideoUtils {
	public static long getDuration(Context context, Uri uri) {
		MediaPlayer mp = null;
		long duration = 0;
		try {
			mp = new MediaPlayer();
			mp.setDataSource(context, uri);
			// prepare() is synchronous and blocks the caller until the source has been read.
			mp.prepare();
			duration = mp.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mp != null) {
				mp.reset();
				mp.release();
			}
		}
		
		return duration;
	}
	
	public static long getDuration(Context context, String uri) {
		return getDuration(context, Uri.parse(uri));
	}
}
