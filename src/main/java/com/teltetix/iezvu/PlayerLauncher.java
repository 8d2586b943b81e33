package com.teltetix.iezvu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltetix.ezdisplay.activity.AdvertHelper;

public class PlayerLauncher {
	private static final PlayerLauncher INSTANCE = new PlayerLauncher();

	public static PlayerLauncher getInstance() {
		return INSTANCE;
	}

	/** The display mirrors the phone while a viewer is open, so the start page is taken down. */
	public void prepareForViewer(Activity activity) {
		AdvertHelper.hideStartPage();
	}

	public void prepareForPlayer(Activity activity) {
		AdvertHelper.hideStartPage();
	}

	public void launchPlayer(Activity activity, Bundle args, int requestCode) {
		activity.startActivityForResult(new Intent(activity, PlayerActivity.class).putExtras(args), requestCode);
	}
}
