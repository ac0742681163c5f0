/*
 * Lets a page in a WebView take a photo or pick images and videos, turns each pick into a JSON
 * entry with a Base64 preview, and uploads cached files with HTTP PUT. openCameraPicker or
 * openMediaPicker parses the page's options into lastOptions, and every later result step reads
 * its size and quality from there, so one of them must run before any result arrives. Picks are
 * copied into the temp folder, processed, and reported to the page as a mediaPicked DOM event
 * through loadUrl. Upload outcomes go out over the event bus and come back to this handler as
 * uploadFilesCompleted. setContext must run first, since it sets the activity and WebView and
 * registers on the bus.
 */
package de.tellavio.webview;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.gson.GsonBuilder;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.VideoUtils;
import de.lorvenix.gba.utils.CameraHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class MediaUploadHandler {

	/**
	 * Request codes passed with the permission request and with each started activity, so their
	 * results can be told apart.
	 */
	private static final int CAMERA_REQUEST = 9765;
	private static final int CAMERA_RESULT = 2448;
	private static final int IMAGE_PICKER_LEGACY_RESULT = 2336;
	private static final int MEDIA_PICKER_LEGACY_RESULT = 2335;
	private static final int MEDIA_PICKER_RESULT = 2337;

	/**
	 * Gson target for the page's picker options. The entries in types are only tested with
	 * contains, a limit above 1 turns on multiple selection, and imageOptions must be present
	 * because the result steps read it without a null check.
	 */
	public static class MediaPickerOptions {
		public List<String> types;
		public ImageOptions imageOptions;
		public int limit;
	}

	/**
	 * When the JSON leaves a field out, these initial values stay in place. width and height bound
	 * the sampled decode, compression is the JPEG quality from 0 to 100, and requestContent also
	 * copies the Base64 data into the entry's content key.
	 */
	public static class ImageOptions {
		public int width = 1200;
		public int height = 900;
		public int compression = 90;
		public boolean requestContent;
	}

	/**
	 * Posted on the event bus when the upload dialog closes. It carries the failed and uploaded
	 * resource id lists to onEventMainThread(MediaUploadCompleted).
	 */
	public class MediaUploadCompleted {
		private Map uploadResult;

		public MediaUploadCompleted(Map uploadResult) {
			this.uploadResult = uploadResult;
		}

	}

	private final GbaApplication application;
	private Activity activity;
	private WebView caller;
	/**
	 * Replaced by each picker call, so results are always processed with the options of the newest
	 * call.
	 */
	private MediaPickerOptions lastOptions;
	/**
	 * File the camera writes into. The camera-result event reads it back.
	 */
	private File lastImageFile;
	// the camera permission is shared with the image selection (imgselect://); only a grant asked for here opens the camera
	private boolean cameraPermissionRequested;


	public MediaUploadHandler(GbaApplication application) {
		this.application = application;
	}

	/**
	 * The bus registration happens only once. A later call with a new activity only swaps the
	 * activity and view references, so events still reach this instance.
	 */
	public void setContext(Activity context, WebView view) {
		this.activity = context;
		this.caller = view;

		if(!application.getEventBus().isRegistered(this)) {
			application.getEventBus().register(this);
		}
	}

	/**
	 * Below Android 13 (TIRAMISU) the storage write permission is needed too. If everything is
	 * granted, the camera starts at once. Otherwise the flag is set and the grant arrives later as
	 * a CameraAccessGrantedEvent.
	 */
	public void openCameraPicker(String json) {
		lastOptions = new GsonBuilder().create().fromJson(json, MediaPickerOptions.class);

		List<String> perms = new ArrayList<>();
		perms.add(Manifest.permission.CAMERA);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
			perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		boolean hasPerm = EasyPermissions.hasPermissions(activity, perms.toArray(new String[0]));
		if(hasPerm) {
			startCameraIntent();
		} else {
			cameraPermissionRequested = true;
			EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale), CAMERA_REQUEST, perms.toArray(new String[0]));
		}

	}

	/**
	 * Each shot gets a fresh temp .jpg. The camera receives it as a content URI from the
	 * FileProvider authority packageName + ".fileprovider", and setActivityStarted(true) is called
	 * before the launch.
	 */
	private void startCameraIntent() {
		 lastImageFile = TempFileHelper.getTempFile(".jpg");
		 Intent cameraIntent = CameraHelper.createCameraIntent(FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastImageFile));
		 application.setActivityStarted(true);
		 activity.startActivityForResult(cameraIntent, CAMERA_RESULT);

	}





	/**
	 * The camera opens only if this handler asked for the permission. The flag is cleared first,
	 * so a second grant event does not open it again.
	 */
	public void onEventMainThread(TellavioWebViewBridge.CameraAccessGrantedEvent event) {
		if (cameraPermissionRequested) {
			cameraPermissionRequested = false;
			startCameraIntent();
		}
	}

	/**
	 * The file the camera wrote is rewritten in place and sent as a one-element list. On any
	 * failure the error is only logged, and the page gets no event.
	 */
	public void onEventMainThread(TellavioWebViewBridge.CameeraResultAvailableEvent event) {
		try {
			Map<String, Object> mediaEntry = createImageResultEntryFromImageFile(lastImageFile, "image/jpeg");

			List<Map<String, Object>> result = new ArrayList<>();
			result.add(mediaEntry);

			String json = new GsonBuilder().create().toJson(result);
			// The JSON is pasted straight in as a JavaScript literal, so the page's listener
			// receives detail as an array of entry objects.
			String js = "javascript:window.dispatchEvent(new CustomEvent('mediaPicked',{detail: " + json + "}))";
			caller.loadUrl(js);
		} catch (Exception e) {
			Log.e("MediaUploadHandler", "camera image not processed", e);
		}

	}


	/**
	 * Shows only images, local content only, with multiple selection when limit is above 1.
	 */
	private void startImagePickerViaLegacyIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		if(lastOptions.limit>1)
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		activity.startActivityForResult(intent, IMAGE_PICKER_LEGACY_RESULT);
	}



	/**
	 * Below Android 13, a single type containing "image" uses the image-only legacy picker, and
	 * any other combination opens GET_CONTENT with no type set. From Android 13 on, the system
	 * photo picker is used and narrowed only when exactly one type is given. For example, types
	 * ["image/jpeg"] on API 30 goes to startImagePickerViaLegacyIntent, while ["image","video"]
	 * opens the untyped picker.
	 */
	public void  openMediaPicker(String json) {
		lastOptions = new GsonBuilder().create().fromJson(json, MediaPickerOptions.class);


		if(Build.VERSION.SDK_INT< Build.VERSION_CODES.TIRAMISU) {
			if(lastOptions.types.size()==1 && lastOptions.types.get(0).toString().contains("image")) {
				startImagePickerViaLegacyIntent();
				return;
			}


			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			if(lastOptions.limit>1)
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

			activity.startActivityForResult(intent, MEDIA_PICKER_LEGACY_RESULT);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);

			if(lastOptions.types.size()==1 && lastOptions.types.get(0).toString().contains("video"))
				intent.setType("video/*");

			if(lastOptions.types.size()==1 && lastOptions.types.get(0).toString().contains("image"))
				intent.setType("image/*");

			// The maximum is set only above 1, so a limit of 0 or 1 leaves the picker in single
			// selection.
			if(lastOptions.limit>1)
				intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, lastOptions.limit);

			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			activity.startActivityForResult(intent, MEDIA_PICKER_RESULT);
		}

	}

	/**
	 * A multiple selection arrives as ClipData, and a single one arrives as getData. Each URI's
	 * MIME type comes from the ContentResolver, and items that are unknown or neither image nor
	 * video are skipped without a trace. Exceptions reach the caller.
	 */
	public void onMediaPickerResult(Intent intent) throws Exception {

		int width = lastOptions.imageOptions.width;
		int height = lastOptions.imageOptions.height;
		List<Map<String, Object>> result = new ArrayList<>();

		ContentResolver resolver = application.getContentResolver();
		if(intent.getClipData()!=null) {
			for(int i=0; i < intent.getClipData().getItemCount(); i++) {
				Uri uri = intent.getClipData().getItemAt(i).getUri();
				String mimes = resolver.getType(uri);

				if(mimes != null && mimes.startsWith("image")){
					// Images are copied to a temp file, always named .jpg, so decoding and the
					// in-place rewrite can work on a local file.
					File tmpImageFile = TempFileHelper.getTempFile(".jpg");
					FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), tmpImageFile);
					result.add(createImageResultEntryFromImageFile(tmpImageFile, mimes));
				}
				if(mimes != null && mimes.startsWith("video")){
					File tmpMediaFile = TempFileHelper.getTempFile(".mp4");
					FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), tmpMediaFile);

					result.add(createVideResultEntryFromVideoFile(tmpMediaFile, mimes, uri));
				}
			}
		} else {
			Uri uri = intent.getData();
			String mimes =  resolver.getType(uri);

			if(mimes != null && mimes.startsWith("image")){
				File tmpImageFile = TempFileHelper.getTempFile(".jpg");
				FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), tmpImageFile);
				result.add(createImageResultEntryFromImageFile(tmpImageFile, mimes));
			}
			if(mimes != null && mimes.startsWith("video")){
				File tmpMediaFile = TempFileHelper.getTempFile(".mp4");
				FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), tmpMediaFile);
				result.add(createVideResultEntryFromVideoFile(tmpMediaFile, mimes, uri));
			}

		}

		String json = new GsonBuilder().create().toJson(result);
		String js = "javascript:window.dispatchEvent(new CustomEvent('mediaPicked',{detail: " + json + "}))";
		caller.loadUrl(js);

	}


	/**
	 * Rotation is read from the file before it is overwritten. The image is then decoded, sampled
	 * toward the option bounds, rotated with a Matrix and written back over the same file at the
	 * compression quality, so a later upload sends this processed file. A bitmap of w×h rotated by
	 * 90 degrees reports h×w. contentLength is the size after the rewrite.
	 */
	private Map createImageResultEntryFromImageFile(File input, String mimes) throws Exception {
		CameraHelper.StreamProvider provider = () -> FileUtils.openInputStream(input);


		int rotation = CameraHelper.getImageRotation(input.getAbsolutePath());

		Bitmap bmp = CameraHelper.decodeSampledBitmapFromStream(provider, lastOptions.imageOptions.width, lastOptions.imageOptions.height);
		if(rotation!=0) {
			Matrix m  = new Matrix();
			m.preRotate(rotation);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		}


		CameraHelper.compressToFile(bmp, input, lastOptions.imageOptions.compression);

		Map mediaEntry = new HashMap();
		// Only the bare file name is sent. uploadFiles later resolves it inside the temp folder.
		mediaEntry.put("url", input.getName());
		mediaEntry.put("mimeType", mimes);

		// The same Base64 string serves as the preview and, when requestContent is set, as the
		// content.
		String base64 = Base64.encodeToString(FileUtils.readFileToByteArray(input), Base64.NO_WRAP);
		mediaEntry.put("previewImage",base64);
		if(lastOptions.imageOptions.requestContent) {
			mediaEntry.put("content", base64);
		}


		mediaEntry.put("previewImage", base64);

		mediaEntry.put("filename", input.getName());
		mediaEntry.put("width", bmp.getWidth());
		mediaEntry.put("height", bmp.getHeight());
		mediaEntry.put("contentLength", input.length());

		return mediaEntry;
	}

	/**
	 * The preview frame and the duration are read from the picked URI, not from the copy. Video
	 * entries carry no width or height.
	 */
	private Map createVideResultEntryFromVideoFile(File input, String mimes, Uri uri) throws Exception {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(activity, uri);

		Bitmap bmp =  retriever.getFrameAtTime();
		// The retriever is released right after the single frame is read.
		retriever.release();

		Map mediaEntry = new HashMap();
		mediaEntry.put("url", input.getName());
		mediaEntry.put("mimeType", mimes);

		// a video without a readable frame gets no preview
		if (bmp != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			bmp.compress(Bitmap.CompressFormat.JPEG, lastOptions.imageOptions.compression, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);

			mediaEntry.put("previewImage", encoded);
		}

		mediaEntry.put("filename", input.getName());
		// Long division by 1000 drops the remainder, so a value of 12,345 becomes 12.
		mediaEntry.put("duration", VideoUtils.getDuration(activity, uri)/1000L);
		mediaEntry.put("contentLength", input.length());

		return mediaEntry;

	}

	/**
	 * Expects a JSON list of maps, each with uploadUrl, fileUrl and resourceId; a missing key
	 * throws on toString. Each file is sent with an asynchronous PUT while a spinner that cannot
	 * be cancelled blocks the screen. Dismissing the spinner posts the collected ids.
	 */
	public void uploadFiles(String json) {
		// filled from the upload callbacks, which run on OkHttp's threads
		List failed = Collections.synchronizedList(new ArrayList());
		List uploaded = Collections.synchronizedList(new ArrayList());

		List data = new GsonBuilder().create().fromJson(json, List.class);
		OkHttpClient client = new OkHttpClient.Builder()
											  .build();
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setTitle(activity.getString(R.string.mediaupload_prpgress_label));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.show();

		// The listener is attached before any entry is processed, so the empty and all-rejected
		// cases also post a result.
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				Map map = new HashMap();
				map.put("failed", failed);
				map.put("uploaded", uploaded);
				application.getEventBus().post(new MediaUploadCompleted(map));
			}
		});


		// Counts entries finished in any way. Whichever step brings it to data.size() dismisses
		// the dialog. With 3 entries, one rejected path makes it 1, and the two callbacks make it
		// 2 and then 3, which dismisses.
		AtomicInteger completed = new AtomicInteger();

		// nothing to upload, no callback would ever close the dialog
		if (data.isEmpty()) {
			progress.dismiss();
		}

		for(Object entry : data) {
			Map n = (Map) entry;
			String uploadUrl = n.get("uploadUrl").toString();
			String fileUrl = n.get("fileUrl").toString();

			File uploadFolder = TempFileHelper.getTempFolder();
			// fileUrl comes from the page. Names such as "../x" that resolve outside the temp
			// folder are recorded as failed and still counted as completed.
			File uploadFile = new File(uploadFolder, fileUrl);
			if (!isInsideFolder(uploadFolder, uploadFile)) {
				failed.add(n.get("resourceId").toString());
				if (completed.incrementAndGet() == data.size()) {
					progress.dismiss();
				}
				continue;
			}

			String resourceId = n.get("resourceId").toString();

			// The content type depends only on the extension: ".mp4" is sent as video/mp4 and
			// everything else as image/jpg.
			MediaType mediaType = MediaType.parse("image/jpg");
			if(fileUrl.endsWith(".mp4")) {
				mediaType = MediaType.parse("video/mp4");
			}
			RequestBody requestBody = RequestBody.create(uploadFile, mediaType);

			Request request = new Request.Builder()
											  .url(uploadUrl)
											  .put(requestBody)
											  .build();
			// The callbacks run on OkHttp threads, which is why the lists are synchronized and the
			// counter is atomic.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					failed.add(resourceId);
					completed.addAndGet(1);
					if (completed.intValue() == data.size()) {
						progress.dismiss();

					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					(response.isSuccessful() ? uploaded : failed).add(resourceId);
					response.close();
					completed.addAndGet(1);
					if (completed.intValue() == data.size()) {
						progress.dismiss();
					}
				}
			});
		}

	}

	/**
	 * The appended separator keeps a sibling such as "media-temp2" from passing as inside
	 * "media-temp". The folder itself does not pass either, and an IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Does the same work as onMediaPickerResult but catches everything and only logs it. A single
	 * non-media pick returns without any event. A multiple pick with no media still sends an empty
	 * list.
	 */
	private void handleLegacyIntentResult(Intent intent) {
		ContentResolver resolver = application.getContentResolver();
		List<Map<String, Object>> result = new ArrayList<>();
		try {
			if (intent.getClipData() != null) {
				for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
					Uri tmpUri = intent.getClipData().getItemAt(i).getUri();
					String mime = resolver.getType(tmpUri);
					if (mime == null) {
						continue;
					}

					if (mime.startsWith("image") || mime.startsWith("video")) {
						File temp = TempFileHelper.getTempFile(mime.startsWith("video") ? ".mp4" : ".jpg");
						FileUtils.copyInputStreamToFile(resolver.openInputStream(tmpUri), temp);
						if (mime.startsWith("image")) {
							result.add(createImageResultEntryFromImageFile(temp, mime));
						} else if (mime.startsWith("video")) {
							result.add(createVideResultEntryFromVideoFile(temp, mime, tmpUri));
						}
					}
				}
			} else {

				Uri uri = intent.getData();
				String mime = resolver.getType(uri);
				if (mime == null || (!mime.startsWith("image") && !mime.startsWith("video"))) {
					return;
				}

				File tmpImageFile = TempFileHelper.getTempFile(mime.startsWith("video") ? ".mp4" : ".jpg");
				FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), tmpImageFile);

				if (mime.startsWith("image")) {
					result.add(createImageResultEntryFromImageFile(tmpImageFile, mime));
				} else if (mime.startsWith("video")) {
					result.add(createVideResultEntryFromVideoFile(tmpImageFile, mime, uri));
				}
			}

			String json = new GsonBuilder().create().toJson(result);
			String js = "javascript:window.dispatchEvent(new CustomEvent('mediaPicked',{detail: " + json + "}))";
			caller.loadUrl(js);
		} catch (Throwable error) {
			Log.e("MediaUploadHandler", "picked media not processed", error);
		}

	}


	/**
	 * The legacy video and image results share one processing path.
	 */
	public void onEventMainThread(TellavioWebViewBridge.VideoPickerResultAvailableEvent event) {
		handleLegacyIntentResult(event.result);

	}

	public void onEventMainThread(TellavioWebViewBridge.ImagePickerResultAvailableEvent event) {
		handleLegacyIntentResult(event.result);
	}

	/**
	 * Serializes the map of failed and uploaded ids into the page's uploadFilesCompleted event.
	 */
	public void onEventMainThread(MediaUploadCompleted event) {
		String json = new GsonBuilder().create().toJson(event.uploadResult);
		String js = "javascript:window.dispatchEvent(new CustomEvent('uploadFilesCompleted',{detail: " + json + "}))";
		caller.loadUrl(js);
	}

}
