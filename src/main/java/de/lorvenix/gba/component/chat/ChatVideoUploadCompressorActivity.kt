/*
 * Lets the user send one video to a chat: it takes a content URI from the launching intent,
 * compresses it in the background and uploads it to the chat server. The video can go with a PNG
 * thumbnail and a comment. onCreate reads the chat credentials and the URI, then starts
 * compression with a listener bound to this activity. The send button builds a multipart request
 * from the shared fields compressedResultFile, thumbnailFile and duration, so those must be filled
 * before the user taps it. A successful upload closes the screen, and a failed or refused one
 * shows a toast and brings the send controls back.
 */
package de.lorvenix.gba.component.chat

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.abedelazizshe.lightcompressorlibrary.VideoQuality
import com.abedelazizshe.lightcompressorlibrary.config.Configuration
import com.bumptech.glide.Glide
import com.esotericsoftware.minlog.Log
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wang.avi.AVLoadingIndicatorView
import de.lorvenix.R
import de.lorvenix.de.tellavio.api.chat.Tellavio
import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.utils.StringUtils
import de.lorvenix.portal.dto.component.chat.ChatMessage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatVideoUploadCompressorActivity : AppCompatActivity() {

    /**
     * Sent unchanged as the upload's duration parameter, so it stays 0 unless something assigns it
     * first.
     */
    var duration: Long = 0
    /**
     * Read on the send click, so tapping send before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var compressedResultFile: File
    lateinit var chatId: String
    lateinit var chatPasswd: String
    lateinit var displayName: String
    lateinit var progressStatus: TextView
    lateinit var progressPercent: TextView
    lateinit var progressBar: ProgressBar
    lateinit var previewImage: ImageView
    lateinit var comment: EditText
    lateinit var sendButton: FloatingActionButton
    lateinit var sendLabel: TextView

    var uri: Uri? = null
    lateinit var application: GbaApplication
    lateinit var uploadProgress: AVLoadingIndicatorView
    /**
     * Left unassigned when thumbnail creation fails, which sendCompressedVideo checks with
     * isInitialized.
     */
    lateinit var thumbnailFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.chat_video_upload_layout)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        application = applicationContext as GbaApplication

        previewImage = findViewById(R.id.chat_video_thumbail) as ImageView
        progressStatus = findViewById(R.id.chat_video_status) as TextView
        progressPercent = findViewById(R.id.chat_video_percent) as TextView
        progressBar = findViewById(R.id.progressBar) as ProgressBar
        comment = findViewById(R.id.comment) as EditText
        sendLabel = findViewById(R.id.sendLabel) as TextView
        sendButton = findViewById(R.id.chat_send_video_button) as FloatingActionButton

        sendButton.setOnClickListener {
            sendCompressedVideo()
        }


        uploadProgress = findViewById(R.id.uploadProgress) as AVLoadingIndicatorView
        // Color.parseColor throws IllegalArgumentException on a non-blank but unparsable value, so
        // a bad configured colour crashes onCreate.
        if (StringUtils.isNotBlank(application.appColorDTO.aos_headerBgColor)) {
            toolbar.setBackgroundColor(Color.parseColor(application.appColorDTO.aos_headerBgColor))
        } else {
            toolbar.setBackgroundColor(application.appColor)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.title = "Video hochladen"
        if (intent.hasExtra(ChatVideoUploadActivity.PARA_FILE_URI)) {
            uri = Uri.parse(intent.getStringExtra(ChatVideoUploadActivity.PARA_FILE_URI))
        }

        // Each of the three extras is required: the !! turns a missing one into a
        // NullPointerException during onCreate.
        chatId = intent.getStringExtra(ChatVideoUploadActivity.PARA_CHAT_ID) !!
        chatPasswd = intent.getStringExtra(ChatVideoUploadActivity.PARA_CHAT_PASSWD) !!
        displayName = intent.getStringExtra(ChatVideoUploadActivity.PARA_DISPLAYNAME) !!

        val uriList: MutableList<Uri> = ArrayList()
        // If the intent had no PARA_FILE_URI extra, uri is still null here and this throws.
        uriList.add(uri !!)

        processVideo(uriList = uriList)

    }

    private fun processVideo(uriList: List<Uri>) {
        // The preview shows the original, uncompressed first URI, not the compressed output.
        Glide.with(applicationContext).load(uriList[0]).into(previewImage)

        // GlobalScope ties the compression to no lifecycle, so it keeps running after the activity
        // finishes.
        GlobalScope.launch {
            // medium quality, 24 fps, no minimum bitrate check
            VideoCompressor.start(
                context = applicationContext,
                uris = uriList,
                saveAt = Environment.DIRECTORY_MOVIES,
                listener = VideoCompressionListener(this@ChatVideoUploadCompressorActivity),
                configureWith = Configuration(VideoQuality.MEDIUM, 24, false)
            )
        }
    }

    /**
     * Grabs a MINI_KIND frame from the video at path and writes it as PNG to the cache dir under
     * the current millis, e.g. 1700000000000.png. PNG is lossless, so the quality of 100 has no
     * effect. If path is null or no frame can be read, thumb!! throws, the catch logs it and
     * thumbnailFile stays unset.
     */
    suspend fun createThumb(path: String?){

        var thumb: Bitmap? = null
        if (path != null) {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
        }

        val thumbFile = File(application.cacheDir, "${System.currentTimeMillis()}.png")

        try {
            FileOutputStream(thumbFile).use { out -> thumb !!.compress(Bitmap.CompressFormat.PNG, 100, out) }

            thumbnailFile = thumbFile
        } catch (t: Throwable) {
            Log.error("problem crating thumb", t)
        }
    }

    private fun sendCompressedVideo() {

        // Builds the HTTP Basic header from chatId:chatPasswd.
        val basicAuthHeader = Credentials.basic(chatId, chatPasswd)

        // disalble sendButton
        sendLabel.visibility = View.GONE
        // Hiding the button while the upload runs prevents a second tap from sending the video
        // twice.
        sendButton.visibility = View.GONE
        uploadProgress.visibility = View.VISIBLE

        val commentText = comment.text.toString()
        val mediaType = "video/mp4".toMediaTypeOrNull()
        val mediaTypeThumb = "image/png".toMediaTypeOrNull()

        // The form part is named "file" and is sent under the lowercased display name, e.g. "Anna"
        // becomes "anna".
        val body = MultipartBody.Part.createFormData("file", displayName.lowercase(),
                RequestBody.create(mediaType, compressedResultFile))

        // without a thumbnail (none could be made) the video goes alone
        val bodyThumb = if (!::thumbnailFile.isInitialized) null else MultipartBody.Part.createFormData("image", thumbnailFile.name,
                RequestBody.create(mediaTypeThumb, thumbnailFile))

        val call = Tellavio.getChatServerAPI().uploadVideo(basicAuthHeader, chatId, body, bodyThumb, commentText,
                duration,
                application.getTellavioDeviceId(), application.getAppId())

        call.enqueue(object : Callback<ChatMessage> {
            override fun onResponse(call: Call<ChatMessage>, response: Response<ChatMessage>) {
                if (response.isSuccessful) {
                    finish()
                } else {
                    // A non-2xx reply such as 413 goes through the same path as a network error,
                    // so the UI recovers the same way.
                    onFailure(call, IOException("upload refused: " + response.code()))
                }
            }

            override fun onFailure(call: Call<ChatMessage>, t: Throwable) {
                // the send controls come back, so that the user can try again
                Log.error("video upload failed", t)
                application.showToast(this@ChatVideoUploadCompressorActivity, "Das Video konnte nicht hochgeladen werden", Gravity.BOTTOM)
                // The view changes are posted to the UI thread, wherever the callback itself runs.
                runOnUiThread {
                    sendLabel.visibility = View.VISIBLE
                    sendButton.visibility = View.VISIBLE
                    uploadProgress.visibility = View.GONE
                }
            }
        })
    }

    @Throws(IOException::class)
    fun getMediaPath(context: Context, uri: Uri): String {
        val resolver = context.contentResolver
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        var cursor: Cursor? = null

        try {
            cursor = resolver.query(uri, projection, null, null, null)
            val path = if (cursor != null) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                cursor.getString(columnIndex)

            } else {
                ""
            }
            return path

        } catch (e: Exception) {
            // no readable file path, copy the content into the app's data directory
            val filePath = (context.applicationInfo.dataDir + File.separator + System.currentTimeMillis())
            val file = File(filePath)
            resolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val buf = ByteArray(4096)
                    var len: Int
                    // The loop copies in 4096-byte chunks until read returns -1. For example, a
                    // 10000-byte stream is written as 4096, 4096 and 1808 bytes.
                    while (inputStream.read(buf).also { len = it } > 0) outputStream.write(buf, 0, len)
                }
            }
            return file.absolutePath
        } finally {
            // Closes the cursor on every path, including after a successful return and after the
            // fallback copy.
            cursor?.close()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            // The toolbar's up arrow acts like the back key, which only closes this screen.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
    }
}
