/*
 * Opens the link view from a Portal page through the bridge's openLink, then drives the page's
 * interfaces inside it. These are the toolbar info button, the file chooser sheet, the contact
 * picker, media permissions, recreation and closing. Each step calls the web chrome client or the
 * App JavaScript interface as the page would, answers the activity the view starts, and checks
 * what the page gets back. Params and Microphone supply the framework objects the chrome client
 * expects, and Microphone also records how it was answered.
 */
package de.cymelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.*;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.lorvenix.R;
import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.WebViewCofigurer;
import de.tellavio.webview.WebViewJavascriptInterface;

/** The link view as a chat application page opens it (App.openLink), with the view's extras. */
public class OpenLinkActivityTest extends WebTest {

    /**
     * Describes a single-file image request without capture; title, filename hint and createIntent
     * are left null.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** a page's request for these resources; a web view's request is answered once */
    static class Microphone extends PermissionRequest {
        final String[] resources;
        /**
         * The resources passed to grant(); null while nothing has been granted.
         */
        String[] granted;
        /**
         * Counts grant and deny calls alike, so a test can check that the request was answered
         * exactly once.
         */
        int answers;
        Microphone(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return null; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; answers++; }
        @Override public void deny() { answers++; }
    }

    /** the page's file input asks for files */
    static DialogFragment chooser(OpenLinkActivity activity, Uri[][] chosen) {
        WebView webView = activity.getWebView();
        // The callback stores whatever URI array the view hands back, null included, in chosen[0].
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> chosen[0] = v, new Params());
        // The sheet is a dialog fragment tagged fileChooser, shown once the chrome client has been
        // asked.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("fileChooser") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fileChooser");
    }

    @Test
    public void linkViewOfAChatPage() throws Exception {
        MainActivity5 main = start();
        bridge(page(main, "Portal")).openLink(backend.url() + "/pages/link", null, "Termine");
        // The test adds contextId and force_reload to the started intent before building the link
        // view from it.
        Intent intent = shadowOf(main).getNextStartedActivity().putExtra("contextId", "ctx1").putExtra("force_reload", false);
        // Only create() runs at first, so title, first load and the contextId cookie are checked
        // as they stand right after creation.
        ActivityController<OpenLinkActivity> controller = Robolectric.buildActivity(OpenLinkActivity.class, intent).create();
        OpenLinkActivity activity = controller.get();
        WebView webView = activity.getWebView();
        assertEquals("Termine", activity.getTitle());
        assertEquals(backend.url() + "/pages/link", shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(backend.url()).contains("contextId=ctx1"));
        controller.start().postCreate(null).resume().visible();

        WebViewJavascriptInterface page = (WebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("App");
        // toggleInfoButton makes the toolbar's first menu item visible.
        page.toggleInfoButton();
        await(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).isVisible());

        // each choice of the sheet hands its result to the page (the camera: the file it was given); cancel hands null
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        // Buttons and actions pair by index: both the picture and the video pick use
        // ACTION_PICK_IMAGES, the two camera buttons capture, and sendFile uses
        // ACTION_GET_CONTENT.
        int[] buttons = {R.id.chat_action_sendPicture, R.id.chat_action_takePicture, R.id.chat_action_sendVideo,
                R.id.chat_action_recordVideo, R.id.chat_action_sendFile};
        String[] actions = {MediaStore.ACTION_PICK_IMAGES, MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_PICK_IMAGES,
                MediaStore.ACTION_VIDEO_CAPTURE, Intent.ACTION_GET_CONTENT};
        for (int i = 0; i < buttons.length; i++) {
            Uri[][] chosen = {null};
            chooser(activity, chosen).getView().findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(actions[i], started.getAction());
            boolean camera = i == 1 || i == 3; // answers without data: the file it was given
            Uri file = camera ? started.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.parse("content://media/external/file/" + i);
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, camera ? new Intent() : new Intent().setData(file));
            assertArrayEquals(new Uri[]{file}, chosen[0]);
        }
        // Starts as a non-null empty array, so the wait below can tell that cancelling set it to
        // null.
        Uri[][] cancelled = {{}};
        chooser(activity, cancelled).getDialog().cancel();
        await(() -> cancelled[0] == null);

        // the contact picker: name and vCard go to the page
        Uri contact = Contents.put("content://com.android.contacts/contacts/7", "", "Erika Muster\0erika".getBytes());
        // The last segment of the vCard URI matches the text after the NUL in the contact row.
        Contents.put("content://com.android.contacts/contacts/as_vcard/erika", "text/vcard", "BEGIN:VCARD".getBytes());
        page.getContactV2();
        answer(activity, new Intent().setData(contact));
        // The contact reaches the page as a contactSelected CustomEvent through evaluated
        // JavaScript, holding the name and the vCard in encoded form.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('contactSelected',") && js.contains("Erika Muster")
                && js.contains("QkVHSU46VkNBUkQ\\\\u003d"));

        // the page asks for the microphone (and the camera): the microphone granted once the user allows recording
        Microphone request = new Microphone(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The request stays unanswered while RECORD_AUDIO is not granted.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertNull(request.granted);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(WebViewCofigurer.RECORD_AUDIO_PERMISSION, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the audio resource is granted, not the video capture the page also asked for, and
        // exactly one answer is given.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);
        assertEquals(1, request.answers);
        Microphone again = new Microphone(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // With RECORD_AUDIO already held, a new request is granted at once, again with audio only.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(again);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, again.granted);

        // turned while the sheet is open: the sheet is made anew; the screen left behind leaves the bus
        chooser(activity, new Uri[1][]);
        // Recreating with the sheet open must restore the fileChooser fragment in the new
        // activity, while the old instance leaves the event bus.
        controller.recreate();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("fileChooser"));
        assertFalse(app.getEventBus().isRegistered(activity));

        // closeView finishes the current activity, which after recreate() is controller.get() and
        // not the original activity.
        page.closeView();
        assertTrue(controller.get().isFinishing());
    }
}
