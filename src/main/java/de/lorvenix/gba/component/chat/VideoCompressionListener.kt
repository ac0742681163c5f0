/*
 * Reports video compression to the upload activity. Progress updates move its bar; on success it
 * stores the compressed file and its duration, swaps the progress views for the send controls and
 * starts thumbnail creation.
 */
package de.lorvenix.gba.component.chat

import android.os.Handler
import android.os.Looper
import android.view.View
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import de.lorvenix.gba.component.VideoUtils
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class VideoCompressionListener internal constructor(private val activity: ChatVideoUploadCompressorActivity) : CompressionListener {
    override fun onStart(index: Int) {
        // Compression start
    }

    override fun onSuccess(index: Int, size: Long, path: String?) {
        // On Compression success
        activity.progressPercent.text = "100 %"
        activity.progressBar.progress = 100
        activity.compressedResultFile = File(path!!)
        activity.duration = VideoUtils.getDuration(activity.applicationContext, path)
        // The view swap is posted only when the calling thread has a looper, 50 ms later.
        Looper.myLooper()?.also {
            Handler(it).postDelayed({
                activity.progressStatus.visibility = View.GONE
                activity.progressPercent.visibility = View.GONE
                activity.progressBar.visibility = View.GONE
                activity.sendLabel.visibility = View.VISIBLE
                activity.sendButton.visibility = View.VISIBLE
            }, 50)
        }
        // The thumbnail is created in a background coroutine that nothing waits for.
        GlobalScope.async { activity.createThumb(path) }

    }

    override fun onFailure(index: Int, failureMessage: String) {
        // On Failure
    }

    override fun onProgress(index: Int, percent: Float) {
        if (!(percent <= 100)) return
        // Example: 37.5 truncates to 37, and 37 % 5 is 2, so it is skipped; 40.2 truncates to 40
        // and is shown as "40%". Values above 100 were already dropped.
        if (percent.toInt() % 5 != 0) return // Only act at every 5th %
        activity.runOnUiThread {
            activity.progressPercent.text = "${percent.toLong()}%"
            activity.progressBar.progress = percent.toInt()
        }
    }

    override fun onCancelled(index: Int) {
        // On Cancelled
    }
}
