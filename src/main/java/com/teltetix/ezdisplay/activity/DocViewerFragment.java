/*
 * Inflates a WebView from the layout and loads the content_uri argument into it.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.viewsonic.vpresenterpro.R;

/**
 * Shows the document at the "content_uri" argument.
 */
public class DocViewerFragment extends Fragment {
	public static final String[] SUPPORTED_MIME_TYPES = { "text/plain", "text/html" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = (WebView) inflater.inflate(R.layout.layout_doc_viewer, container, false);
		// Enabled so that a file URI, such as the downloaded copy in the app's files directory,
		// can load.
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(((Uri) getArguments().getParcelable("content_uri")).toString());
		return webView;
	}
}
