/*
 * Bottom sheet offering five ways to pick content for a web file input: existing photo, new photo,
 * existing video, new video, or any file. Each row's button and label both call the matching
 * method on the host activity, which must implement FileChooserActionSheetListener, and then close
 * the sheet. Closing it by back press or an outside tap calls cancelChooser instead. The accept
 * types from the page are passed on only with the file choice.
 */
package de.lorvenix.gba.component.application;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.lorvenix.R;

public class CustomFileChooserBottomSheetDialog extends BottomSheetDialogFragment {
	
	/**
	 * Set from the host activity in onAttach; every click handler and onCancel assume it is
	 * present.
	 */
	private FileChooserActionSheetListener mListener;
	/**
	 * Accept types requested by the web input; null after recreation through the no-arg
	 * constructor, and then passed on as null.
	 */
	private String[] acceptedTypes;
	private ImageButton sendPictureButton;
	private TextView sendPictureLabel;
	private FloatingActionButton takePictureButton;
	private TextView takePictureLabel;
	private FloatingActionButton sendVideoButton;
	private TextView sendVideoLabel;
	private FloatingActionButton recordVideoButton;
	private TextView recordVideoLabel;
	private FloatingActionButton sendFileButton;
	private TextView sendFileLabel;
	
	/**
	 * One method per sheet row, plus cancelChooser for a sheet closed without a choice.
	 */
	public interface FileChooserActionSheetListener {
		void useExistingPhotoAction();
		void takePhotoAction();
		void useExistingVideoAction();
		void recordVideoAction();
		void sendFileAction(String[] acceptedTypes);
		void cancelChooser();
	}
	
	/** for the system, which makes the sheet anew after a rotation */
	public CustomFileChooserBottomSheetDialog() {
		// Recreated sheets lose the accept types, so sendFileAction then receives null.
		this(null);
	}
	
	public CustomFileChooserBottomSheetDialog(String[] acceptedTypes) {
		super();
		this.acceptedTypes = acceptedTypes;
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.custom_filechooser_bottomsheet, container, false);
		sendPictureButton = v.findViewById(R.id.chat_action_sendPicture);
		// The listener runs first and the sheet is dismissed afterwards.
		sendPictureButton.setOnClickListener((view) -> {
			mListener.useExistingPhotoAction();
			dismiss();
		});
		// SRC_IN keeps only the icon's shape and paints it solid white.
		sendPictureButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		sendPictureLabel = v.findViewById(R.id.chat_action_sendPicture_label);
		// The label triggers the same action as its button, giving a larger tap target.
		sendPictureLabel.setOnClickListener((view) -> {
			mListener.useExistingPhotoAction();
			dismiss();
		});
		
		takePictureButton = v.findViewById(R.id.chat_action_takePicture);
		takePictureButton.setOnClickListener((view) -> {
			mListener.takePhotoAction();
			dismiss();
		});
		takePictureButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		takePictureLabel = v.findViewById(R.id.chat_action_takePicture_label);
		takePictureLabel.setOnClickListener((view) -> {
			mListener.takePhotoAction();
			dismiss();
		});
		
		sendVideoButton = v.findViewById(R.id.chat_action_sendVideo);
		sendVideoButton.setOnClickListener((view) -> {
			mListener.useExistingVideoAction();
			dismiss();
		});
		sendVideoButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		sendVideoLabel = v.findViewById(R.id.chat_action_sendVideo_label);
		sendVideoLabel.setOnClickListener((view) -> {
			mListener.useExistingVideoAction();
			dismiss();
		});
		
		recordVideoButton = v.findViewById(R.id.chat_action_recordVideo);
		recordVideoButton.setOnClickListener((view) -> {
			mListener.recordVideoAction();
			dismiss();
		});
		recordVideoButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		recordVideoLabel = v.findViewById(R.id.chat_action_recordVideo_label);
		recordVideoLabel.setOnClickListener((view) -> {
			mListener.recordVideoAction();
			dismiss();
		});
		
		sendFileButton = v.findViewById(R.id.chat_action_sendFile);
		sendFileButton.setOnClickListener((view) -> {
			// The only action that receives the accept types.
			mListener.sendFileAction(acceptedTypes);
			dismiss();
		});
		sendFileButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		sendFileLabel = v.findViewById(R.id.chat_action_sendFile_label);
		sendFileLabel.setOnClickListener((view) -> {
			mListener.sendFileAction(acceptedTypes);
			dismiss();
		});
		
		return v;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		try {
			// The cast runs at attach time, so a host without the interface fails at once with a
			// ClassCastException rather than on the first tap.
			mListener = (FileChooserActionSheetListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()	+ " must implement ChatActionSheetListener!");
		}
	}
	
	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		// dismiss() after a choice does not trigger onCancel, so a choice is never followed by
		// cancelChooser.
		mListener.cancelChooser();
	}
}
