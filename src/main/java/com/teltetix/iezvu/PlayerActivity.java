/*
 * Shows a full-screen VideoView for the media_url extra, titled from the nested media bundle, and
 * starts it when autoplay is set.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the stream at "media_url", titled with the name in the media bundle.
 */
public class PlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getIntent().getExtras();
		// The extras and this nested bundle must both be present, or the next line calls a method
		// on null.
		Bundle media = args.getBundle("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key");
		setTitle(media.getString("com.teltetix.MediaPlayerWindow.title"));
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setVideoURI(Uri.parse(args.getString("media_url")));
		if (args.getBoolean("autoplay")) {
			videoView.start();
		}
	}
}
