package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.MainActivity;
import com.viewsonic.vpresenterpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone around the app, which Robolectric runs: the system's and the user's part. Its
 * test is the README's start, for the folder -Dfolder and a display stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
	public static ActivityController<MainActivity> app;

	@Test
	public void start() throws Exception {
		DropboxStandIn dropbox = new DropboxStandIn(new File(System.getProperty("folder")));
		ShadowDisplayManager.addDisplay("", "Display stand-in");
		launch(new Intent().putExtra("DEVICE_INFO_KEY", new DeviceInfo("Display stand-in")));
		logIn(dropbox);
		System.out.println("Dropbox " + rows());
		dropbox.stop();
	}

	public static void launch(Intent extras) throws InterruptedException {
		Application context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		app = Robolectric.buildActivity(MainActivity.class, launcher.putExtras(extras)).setup();
		settle();
	}

	/** Taps the login button, lets the sign-in stand-in answer, and comes back to the app. */
	public static void logIn(DropboxStandIn dropbox) throws InterruptedException {
		app.get().findViewById(R.id.btn_login).performClick();
		app.pause().stop();
		dropbox.signIn();
		comeBack();
	}

	public static void comeBack() throws InterruptedException {
		app.restart().start().resume();
		settle();
	}

	/** Waits until no spinner shows, that is, until the app's background work has ended. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 1000 && busy(); i++) {
			Thread.sleep(10);
		}
	}

	private static boolean busy() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	public static List<String> rows() {
		ListView list = app.get().findViewById(R.id.listview);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	/** Taps the row that shows name. */
	public static void tap(String name) {
		ListView list = app.get().findViewById(R.id.listview);
		int position = rows().indexOf(name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}
}
