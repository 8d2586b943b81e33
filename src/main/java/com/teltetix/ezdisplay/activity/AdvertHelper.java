package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import com.teltetix.androidkit.ezcast.DeviceInfo;

/**
 * Shows the start page, a stand-by image, on the display device while the phone shows no content there.
 */
public class AdvertHelper {
	private static Presentation startPage = null;

	public static int getStartImageResId(Bundle args, int defaultResId) {
		return args.getInt("starting_image_res_id", defaultResId);
	}

	public static Bundle createStartPageArgs(Activity activity, int imageResId, String imageKey, String standByKey) {
		Bundle args = new Bundle();
		args.putInt(imageKey, imageResId);
		args.putInt(standByKey, imageResId);
		return args;
	}

	/**
	 * Shows the stand-by image of args on the display named as the device, in place of the start page
	 * shown before. Nothing is shown when no such display is connected.
	 */
	public static void showStartPage(Bundle args, DeviceInfo device, Activity activity) {
		hideStartPage();
		DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		for (Display display : displayManager.getDisplays()) {
			if (display.getName().equals(device.getName())) {
				startPage = new Presentation(activity, display);
				ImageView image = new ImageView(startPage.getContext());
				image.setImageResource(args.getInt("com.teltetix.remote.WifiDisplayFragment.standByImageResID"));
				startPage.setContentView(image);
				startPage.show();
				return;
			}
		}
	}

	/** Takes the start page down, so that the display mirrors the phone. */
	public static void hideStartPage() {
		if (startPage != null) {
			startPage.dismiss();
			startPage = null;
		}
	}
}
