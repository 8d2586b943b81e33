/*
 * Decodes the file behind the content_uri argument into a bitmap and shows it in an ImageView
 * inflated from the layout.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewsonic.vpresenterpro.R;

/**
 * Shows the image at the "content_uri" argument.
 */
public class PhotoViewerFragment extends Fragment {
	public static final String[] SUPPORTED_MIME_TYPES = { "image/*" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = (ImageView) inflater.inflate(R.layout.layout_photo_viewer, container, false);
		// getPath is read as a file path, so the argument must be a file URI. When decoding fails,
		// decodeFile returns null and no image shows.
		imageView.setImageBitmap(BitmapFactory.decodeFile(((Uri) getArguments().getParcelable("content_uri")).getPath()));
		return imageView;
	}
}
