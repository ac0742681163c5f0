/*
 * Contract between the web page and the native side: request codes for permissions and pickers,
 * event types that carry activity-result Intents over the event bus, and the calls the page can
 * make.
 */
package de.tellavio.webview;

import android.content.Intent;

public interface TellavioWebViewBridge {
    /**
     * Request code ImageSelectHandler passes when it asks for camera and storage permissions.
     */
    public static final int CAMERA_PERMISSION = 9765;


    public static final int IMAGE_PICKER_RESULT = 2336;

    public static final int VIDEO_PICKER_RESULT = 2335;
    public static final int MEDIA_PICKER_RESULT = 2337;
    public static final int CAMERA_RESULT = 2448;

    public static final int EXT_STORAGE_PERMISSION = 9665;

    public static final int LOCATION_PERMISSION = 9865;

    public static final int BACKGROUND_LOCATION_PERMISSION = 9866;


    /**
     * Marker event; ImageSelectHandler opens its chooser when it receives one.
     */
    public static class CameraAccessGrantedEvent {
    }

    public static class ExtStorageAccessGrantedEvent {
    }


    /**
     * Each result event only wraps the raw activity-result Intent in a public field.
     */
    public static class CameeraResultAvailableEvent {
        public Intent result;

        public CameeraResultAvailableEvent(Intent result) {
            this.result = result;
        }
    }

    public static class VideoPickerResultAvailableEvent {
        public Intent result;

        public VideoPickerResultAvailableEvent(Intent result) {
            this.result = result;
        }
    }

    public static class ImagePickerResultAvailableEvent {
        public Intent result;

        public ImagePickerResultAvailableEvent(Intent result) {
            this.result = result;
        }
    }

    void openCameraPicker(String json);

    void openMediaPicker(String json);

    int version();

    boolean isNativeIOS();

    boolean isNativeAndroid();

    void requestLocation();
}
