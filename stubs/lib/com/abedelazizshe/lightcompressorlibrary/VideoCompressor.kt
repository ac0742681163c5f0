// Stand-in for LightCompressor's VideoCompressor (com.github.AbedElazizShe:LightCompressor), which the
// package registry does not serve; no served package compresses video. Written from this app's one call:
// it hands each chosen video on uncompressed, copied to a file under cacheDir/saveAt.
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object VideoCompressor {

    fun start(
        context: Context,
        uris: List<Uri>,
        saveAt: String,
        listener: CompressionListener,
        configureWith: Configuration
    ) {
        // The caller runs this off the main thread but its listener touches views, so every listener call goes to the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        val targetDir = File(context.cacheDir, saveAt)

        uris.forEachIndexed { index, uri ->
            mainHandler.post { listener.onStart(index) }
            try {
                targetDir.mkdirs()
                val target = File(targetDir, "${index}_${uri.lastPathSegment}")
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw FileNotFoundException("cannot open $uri")
                input.use { inputStream ->
                    FileOutputStream(target).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                val size = target.length()
                val path = target.absolutePath
                mainHandler.post {
                    listener.onProgress(index, 100f)
                    listener.onSuccess(index, size, path)
                }
            } catch (e: Exception) {
                val message = e.message ?: e.toString()
                mainHandler.post { listener.onFailure(index, message) }
            }
        }
    }
}
