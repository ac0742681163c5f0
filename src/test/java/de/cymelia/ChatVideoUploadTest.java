/*
 * Tests the chat's video upload screen from compression to the backend's record. compressed()
 * launches ChatVideoUploadCompressorActivity with the file URI, chat id, password and display name
 * as extras, and waits until its send button shows. The tests then add a comment, press send and
 * read what the backend stored. Robolectric plays and decodes no real video, so durations,
 * dimensions and frames are registered on its media shadows before the screen starts. One test
 * covers a complete upload with thumbnail. The other covers a refused password, a resend and an
 * upload without thumbnail.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;
import de.lorvenix.gba.component.chat.ChatVideoUploadActivity;
import de.lorvenix.gba.component.chat.ChatVideoUploadCompressorActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class ChatVideoUploadTest extends AppTest {

    /** the upload screen for the chat's video, once the video is compressed and ready to send */
    ChatVideoUploadCompressorActivity compressed(File video) {
        ChatVideoUploadCompressorActivity activity = Robolectric.buildActivity(ChatVideoUploadCompressorActivity.class,
                new Intent(app, ChatVideoUploadCompressorActivity.class)
                        .putExtra(ChatVideoUploadActivity.PARA_FILE_URI, Uri.fromFile(video).toString())
                        .putExtra(ChatVideoUploadActivity.PARA_CHAT_ID, "chat-1")
                        .putExtra(ChatVideoUploadActivity.PARA_CHAT_PASSWD, "chatpass")
                        .putExtra(ChatVideoUploadActivity.PARA_DISPLAYNAME, "Clip.MP4")).setup().get();
        // idleFor moves the main looper's clock 50 ms per round, so work the screen posts with a
        // delay also runs. AppTest's await on its own only runs what is already due.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return activity.sendButton.getVisibility() == View.VISIBLE;
        });
        return activity;
    }

    @Test
    public void videoIsCompressedAndUploadedToTheChat() throws Exception {
        start();
        File video = new File(app.getFilesDir(), "Clip.mp4");
        Files.write(video.toPath(), new byte[20000]);
        // Robolectric decodes no video: duration and frame come from its media shadows, for the files the code reads
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // the compressor stand-in's copy is the thumbnail's source
        String copy = new File(new File(app.getCacheDir(), Environment.DIRECTORY_MOVIES), "0_Clip.mp4").getPath();
        // The clip is 320×240 and 4000 ms long. The frame is registered at 2,000,000 µs, which is
        // 2 s into the clip.
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(copy, 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        ChatVideoUploadCompressorActivity activity = compressed(video);
        assertEquals("100 %", activity.progressPercent.getText().toString());
        // Until the thumbnail is ready, getThumbnailFile may throw; that counts as not yet, and
        // polling goes on until the file has content.
        await(() -> {
            try {
                return activity.getThumbnailFile().length() > 0;
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        activity.comment.setText("Hallo");
        activity.sendButton.performClick();
        await(activity::isFinishing);

        BackendServer.ChatUpload upload = backend.chatUploads().get(0);
        // All fields compare as one string. The name arrives as clip.mp4 with type video/mp4, the
        // 20000 bytes match the file written, the comment is Hallo, and the duration 4000 matches
        // the media info.
        assertEquals("chat-1 clip.mp4 video/mp4 20000 Hallo 4000 cymelia", upload.chatId + " " + upload.fileName + " " + upload.fileType + " "
                + upload.fileBytes + " " + upload.comment + " " + upload.duration + " " + upload.appId);
        assertEquals(app.getTellavioDeviceId(), upload.deviceId);
        // The image part carries the name and byte length of the thumbnail the screen generated.
        assertEquals(activity.getThumbnailFile().getName() + " " + activity.getThumbnailFile().length(), upload.imageName + " " + upload.imageBytes);
    }

    @Test
    public void aRefusedUploadCanBeSentAgainAndAVideoWithoutThumbnailGoesAlone() throws Exception {
        start();
        File video = new File(app.getFilesDir(), "Clip.mp4");
        Files.write(video.toPath(), new byte[300]); // no frame for a thumbnail
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatVideoUploadCompressorActivity activity = compressed(video);
        // With a wrong password the backend stores nothing, the send button returns and the screen
        // stays open. The same screen can then send again with the right password.
        activity.setChatPasswd("veraltet");
        activity.sendButton.performClick();
        await(() -> activity.sendButton.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        assertTrue(backend.chatUploads().isEmpty());

        activity.setChatPasswd("chatpass");
        activity.sendButton.performClick();
        await(activity::isFinishing);
        assertEquals(300, backend.chatUploads().get(0).fileBytes);
        // Without a thumbnail the video goes alone: its 300 bytes are stored and there is no image
        // name.
        assertNull(backend.chatUploads().get(0).imageName);
    }
}
