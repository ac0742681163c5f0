package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.theartofdev.edmodo.cropper.CropImage;

import de.tellavio.webview.ISpecialUrlHander;
import de.tellavio.webview.ImageSelectHandler;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.event.SelectComponentEvent;

import io.paperdb.Paper;

/**
 * Links a web view does not load itself: image selection (imgselect://) and links for other apps (mailto:, tel:, ...).
 */
public class SpecialUrlHandler {
    /** who asked for the last code scan, if anyone */
    public static Object lastQRActivator;

    private static ImageSelectHandler imageSelectHandler;

    public static ISpecialUrlHander getHandlerFor(Activity activity, WebView view, String url) {
        if (url == null || !url.startsWith(ImageSelectHandler.PREFIX)) {
            return null;
        }
        imageSelectHandler = new ImageSelectHandler();
        imageSelectHandler.setContext(activity, view);
        return imageSelectHandler;
    }

    /** everything but web pages and page-internal schemes goes to the app that handles it */
    public static boolean canHandle(String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        return scheme != null && !scheme.matches("(?i)https?|file|about|javascript|data|blob");
    }

    /** returns whether the web view should reload its page */
    public static boolean handle(String url, String title, Activity activity, WebView view) {
        ISpecialUrlHander handler = getHandlerFor(activity, view, url);
        if (handler != null) {
            return handler.handle(url);
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e("SpecialUrlHandler", "no app for " + url);
        }
        return false;
    }

    public static boolean handle(String url, String title, Activity activity, WebView view, WebViewContainer container) {
        return handle(url, title, activity, view);
    }

    /** the cropped image goes to the page that asked for it */
    public static void processCameraResult(GbaApplication app, CropImage.ActivityResult result) {
        if (imageSelectHandler != null && result != null) {
            imageSelectHandler.processCroppedResult(result);
        }
    }

    public static void processCameraResult(Intent data) {
        processSelectedImageResult(data);
    }

    public static void processSelectedImageResult(Activity activity, Intent data) {
        processSelectedImageResult(data);
    }

    /** the picked or taken image goes to the cropper */
    public static void processSelectedImageResult(Intent data) {
        if (imageSelectHandler != null) {
            imageSelectHandler.processResult(data);
        }
    }

    /** opens the component's chat on the channel (the chat page reads the channel id) */
    public static void openChatActivity(Activity activity, String componentName, String channelId) {
        if (channelId != null) {
            Paper.book("pushNotificationInput").write("chatChannelId", channelId);
        }
        ((GbaApplication) activity.getApplicationContext()).getEventBus().post(new SelectComponentEvent(componentName));
    }
}
