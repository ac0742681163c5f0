package de.cymelia;

import static de.cymelia.WebComponentsTest.awaitPage;
import static de.cymelia.WebComponentsTest.bridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.lorvenix.R;
import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.WebViewJavascriptInterface;

/** Job 7: the link view as a page opens it (App.openLink from a chat application) with its extras. */
public class OpenLinkActivityTest extends AppTest {

    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    static class Request extends PermissionRequest {
        String[] granted;
        @Override public Uri getOrigin() { return null; }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { }
    }

    static DialogFragment sheet(OpenLinkActivity activity) {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("fileChooser") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fileChooser");
    }

    @Test
    public void linkViewOfAChatPage() throws Exception {
        MainActivity5 main = start();
        bridge(awaitPage(main, "Portal", "/pages/")).openLink(backend.url() + "/pages/link", null, "Termine");
        Intent intent = shadowOf(main).getNextStartedActivity().putExtra("contextId", "ctx1").putExtra("force_reload", false);
        ActivityController<OpenLinkActivity> controller = Robolectric.buildActivity(OpenLinkActivity.class, intent).create();
        OpenLinkActivity activity = controller.get();
        WebView webView = activity.getWebView();
        assertEquals("Termine", activity.getTitle());
        assertEquals(backend.url() + "/pages/link", shadowOf(webView).getLastLoadedUrl());
        controller.start().postCreate(null).resume().visible();
        assertTrue(CookieManager.getInstance().getCookie(backend.url()).contains("contextId=ctx1"));

        WebViewJavascriptInterface page = (WebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("App");
        page.toggleInfoButton();
        await(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).isVisible());

        // the file chooser sheet: each choice hands its result to the page's callback, cancel hands null
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        int[] buttons = {R.id.chat_action_sendPicture, R.id.chat_action_takePicture, R.id.chat_action_sendVideo,
                R.id.chat_action_recordVideo, R.id.chat_action_sendFile};
        String[] actions = {MediaStore.ACTION_PICK_IMAGES, MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_PICK_IMAGES,
                MediaStore.ACTION_VIDEO_CAPTURE, Intent.ACTION_GET_CONTENT};
        for (int i = 0; i < buttons.length; i++) {
            Uri[][] chosen = {null};
            shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> chosen[0] = v, new Params());
            sheet(activity).getView().findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(actions[i], started.getAction());
            Uri file = Uri.parse("content://media/external/file/" + i);
            // the camera writes into the file it was given and returns no data
            Uri expected = i == 1 ? started.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : file;
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, i == 1 ? new Intent() : new Intent().setData(file));
            assertArrayEquals(new Uri[]{expected}, chosen[0]);
        }
        Uri[][] cancelled = {{}};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> cancelled[0] = v, new Params());
        sheet(activity).getDialog().cancel();
        await(() -> cancelled[0] == null);

        // the contact picker: name and vCard go to the page
        WebComponentsTest.Contents.serve("com.android.contacts");
        byte[] vCard = "BEGIN:VCARD\nFN:Erika Muster\nEND:VCARD\n".getBytes();
        Uri contact = WebComponentsTest.Contents.put("content://com.android.contacts/contacts/7", "", "Erika Muster\0erika".getBytes());
        WebComponentsTest.Contents.put("content://com.android.contacts/contacts/as_vcard/erika", "text/vcard", vCard);
        page.getContactV2();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(contact));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('contactSelected',") && js.contains("Erika Muster")
                && js.contains(Base64.encodeToString(vCard, Base64.NO_WRAP).replace("=", "\\\\u003d")));

        // the page asks for the microphone: granted once the user allows recording
        Request request = new Request();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertNull(request.granted);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(9667, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED}, 0);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);
    }
}
