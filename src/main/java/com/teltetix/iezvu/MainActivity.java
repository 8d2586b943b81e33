package com.teltetix.iezvu;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.fragment.DropboxListFragment;
import com.viewsonic.vpresenterpro.R;

/**
 * The start activity: hosts DropboxListFragment, with the launching intent's extras as its arguments.
 */
public class MainActivity extends Activity {
	private static final String LIST_TAG = "dropbox_list";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			Fragment list = new DropboxListFragment();
			list.setArguments(extras != null ? extras : new Bundle());
			getFragmentManager().beginTransaction().add(R.id.fragment_content, list, LIST_TAG).commit();
		}
	}

	/**
	 * The list is asked first. Viewers are added above it in the same container, so it is found by its
	 * tag. Otherwise back closes the open viewer, or leaves.
	 */
	@Override
	public void onBackPressed() {
		if (!((BackPressHandler) getFragmentManager().findFragmentByTag(LIST_TAG)).handleBackPressed()
				&& !getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}
}
