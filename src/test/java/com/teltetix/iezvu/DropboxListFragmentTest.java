/*
 * Runs the app end to end under Robolectric. Host launches MainActivity and signs in, while a
 * DropboxStandIn serves a temporary folder that serve rebuilds before each test and stop shuts
 * down after it. Tests tap rows, click menu items or press back, then call Host.settle, which
 * idles the main looper until no ProgressDialog shows. Toasts, dialogs, menus, started intents and
 * the start page are read back through Robolectric shadows.
 */
package com.teltetix.iezvu;

import static com.teltetix.ezdisplay.helper.MimeTypeHelper.findMatchingType;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stub.Host.app;

import android.app.Dialog;
import android.app.Fragment;
import android.app.Presentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dropbox.core.android.AuthActivity;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.PhotoViewerFragment;
import com.teltetix.iezvu.fragment.DropboxListFragment;
import com.viewsonic.vpresenterpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import stub.DropboxStandIn;
import stub.Host;

/** Each use of the screen through the start activity, with the Dropbox stand-in serving a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxListFragmentTest {
	/**
	 * DropboxStandIn sorts entries with Arrays.sort on File. On a case-sensitive file system the
	 * upper-case Sub therefore comes first, since 'S' sorts before 'a'.
	 */
	private static final List<String> ROOT = Arrays.asList("Sub", "a.txt", "b.png", "c.zip", "d.mp4");
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DropboxStandIn dropbox;

	@Before
	public void serve() throws Exception {
		// AuthActivity.result is static and could still hold a sign-in answer from an earlier
		// test, so it is cleared first.
		AuthActivity.result = null;
		new File(folder.getRoot(), "Sub").mkdir();
		for (String name : new String[] { "a.txt", "c.zip", "d.mp4", "Sub/e.txt" }) {
			// Each file holds the relative name it was written under, which later tests read back.
			// This makes d.mp4 5 bytes long.
			Files.write(file(name).toPath(), name.getBytes());
		}
		// A real PNG is copied so that PhotoViewerFragment can decode a bitmap. The relative path
		// needs the module root as the working directory.
		Files.copy(Paths.get("src/main/res/drawable/ic_file.png"), file("b.png").toPath());
		dropbox = new DropboxStandIn(folder.getRoot());
		// Adds a display named TV, which forTv names in its DeviceInfo for the start page.
		ShadowDisplayManager.addDisplay("", "TV");
	}

	@After
	public void stop() {
		dropbox.stop();
	}

	private File file(String name) {
		return new File(folder.getRoot(), name);
	}

	private void logIn(Intent extras) throws Exception {
		Host.launch(extras);
		Host.logIn(dropbox);
	}

	private boolean shows(int id) {
		return app.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int menuSize() {
		return shadowOf(app.get()).getOptionsMenu().size();
	}

	private void assertLoggedOut() throws Exception {
		Host.settle();
		assertTrue(shows(R.id.dropbox_icon) && shows(R.id.btn_login) && !shows(R.id.listview));
		assertEquals(0, menuSize());
	}

	private Fragment open(String name) throws Exception {
		Host.tap(name);
		return top();
	}

	private Fragment top() throws Exception {
		Host.settle();
		return app.get().getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	/**
	 * The latest dialog is the spinner of the failed task. It must be closed, and the error toast
	 * must be shown.
	 */
	private void assertSpinnerClosedWith(String toast) {
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** The presentation showing on a display, or null. */
	private Presentation startPage() {
		// A Presentation is a Dialog, so the start page is among the shown dialogs. Dismissed ones
		// fail isShowing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof Presentation && dialog.isShowing()) {
				return (Presentation) dialog;
			}
		}
		return null;
	}

	private int startImage() {
		ViewGroup content = startPage().findViewById(android.R.id.content);
		// The start page holds one ImageView under android.R.id.content, and the shadow gives the
		// resource its drawable was created from.
		return shadowOf(((ImageView) content.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	private Intent forTv() {
		return new Intent().putExtra("DEVICE_INFO_KEY", new DeviceInfo("TV"));
	}

	@Test
	public void startsLoggedOut() throws Exception {
		Host.launch(new Intent());
		assertLoggedOut();
	}

	@Test
	public void listSitsBelowOverlaidActionBar() throws Exception {
		Host.launch(new Intent());
		assertTrue(app.get().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY));
		assertEquals(56, ((ViewGroup.MarginLayoutParams) app.get().findViewById(R.id.listview).getLayoutParams()).topMargin);
	}

	@Test
	public void logsInAndListsRoot() throws Exception {
		logIn(new Intent());
		assertNotNull(app.get().getSharedPreferences("prefs", 0).getString("DROPBOX_V2_ACCESS_KEY", null));
		assertEquals(ROOT, Host.rows());
		assertEquals(2, menuSize());
	}

	@Test
	public void storedTokenStartsInRootListing() throws Exception {
		// A token issued directly by DropboxStandIn, with no sign-in flow, is enough for the list
		// to load on launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
				.putString("DROPBOX_V2_ACCESS_KEY", dropbox.issueToken()).commit();
		Host.launch(new Intent());
		assertEquals(ROOT, Host.rows());
	}

	@Test
	public void browsesFoldersUpAndBack() throws Exception {
		logIn(new Intent());
		open("Sub");
		// A subfolder listing starts with a .. row that goes up one level.
		assertEquals(Arrays.asList("..", "e.txt"), Host.rows());
		open("..");
		assertEquals(ROOT, Host.rows());
		open("Sub");
		// In a subfolder, the list handles back and returns to root. At root it does not, the back
		// stack is empty, and the activity finishes.
		app.get().onBackPressed();
		Host.settle();
		assertEquals(ROOT, Host.rows());
		assertFalse(app.get().isFinishing());
		app.get().onBackPressed();
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void refreshShowsAddedFile() throws Exception {
		logIn(new Intent());
		open("Sub");
		// A file added on disk appears only after refresh lists the folder again.
		file("Sub/f.txt").createNewFile();
		shadowOf(app.get()).clickMenuItem(R.id.menu_dropbox_refresh);
		Host.settle();
		assertEquals(Arrays.asList("..", "e.txt", "f.txt"), Host.rows());
	}

	@Test
	public void logsOutAndStaysLoggedOut() throws Exception {
		logIn(new Intent());
		shadowOf(app.get()).clickMenuItem(R.id.menu_dropbox_logout);
		assertLoggedOut();
		assertTrue(app.get().getSharedPreferences("prefs", 0).getAll().isEmpty());
		// Stopping and coming back checks that resuming does not sign in again.
		app.pause().stop();
		Host.comeBack();
		assertLoggedOut();
	}

	@Test
	public void failedListingShowsError() throws Exception {
		logIn(new Intent());
		// With the server stopped, the refresh call cannot connect, and ListFolderTask reports the
		// exception.
		dropbox.stop();
		shadowOf(app.get()).clickMenuItem(R.id.menu_dropbox_refresh);
		Host.settle();
		assertSpinnerClosedWith("An error has occurred");
	}

	@Test
	public void opensDocumentOverListUntilBack() throws Exception {
		logIn(new Intent());
		Host.tap("a.txt");
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.get().getString(R.string.title_downloading_from_dropbox), shadowOf(spinner).getTitle());
		assertEquals("a.txt", shadowOf(spinner).getMessage());
		String shown = shadowOf((WebView) top().getView()).getLastLoadedUrl();
		// The WebView loaded a URI whose path is the downloaded copy, holding the bytes that serve
		// wrote.
		assertEquals("a.txt", new String(Files.readAllBytes(Paths.get(Uri.parse(shown).getPath()))));
		// The menu is empty while the viewer is on top. Back pops the viewer, and the list's two
		// items return.
		assertEquals(0, menuSize());
		app.get().onBackPressed();
		assertTrue(top() instanceof DropboxListFragment);
		assertEquals(2, menuSize());
	}

	@Test
	public void opensPhoto() throws Exception {
		logIn(new Intent());
		Fragment viewer = open("b.png");
		assertTrue(viewer instanceof PhotoViewerFragment);
		assertNotNull(((ImageView) viewer.getView()).getDrawable());
	}

	@Test
	public void refusesUnsupportedType() throws Exception {
		logIn(new Intent());
		assertTrue(open("c.zip") instanceof DropboxListFragment);
		assertEquals("Not support this file type.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadOpensNothing() throws Exception {
		logIn(new Intent());
		// After the tokens are revoked, download answers 401, so the download call fails.
		dropbox.revokeTokens();
		assertTrue(open("a.txt") instanceof DropboxListFragment);
		assertSpinnerClosedWith("An error has occurred");
	}

	@Test
	public void matchesMimeTypes() {
		String[] supported = { "text/plain", "image/*" };
		assertEquals("text/plain", findMatchingType("text/plain", supported));
		assertEquals("image/*", findMatchingType("image/png", supported));
		assertNull(findMatchingType("text/html", supported));
		assertNull(findMatchingType(null, supported));
	}

	@Test
	public void streamsVideoInPlayer() throws Exception {
		logIn(new Intent());
		Host.tap("d.mp4");
		// Video files show the same spinner, with the file name as its message, but open a player
		// instead of a viewer.
		assertEquals("d.mp4", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		Host.settle();
		Intent intent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		// 5 is the byte length of d.mp4, whose content is its own name.
		assertEquals(5, intent.getLongExtra("content_length", 0));
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		assertEquals("d.mp4", player.getTitle());
		ViewGroup content = player.findViewById(android.R.id.content);
		ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
		assertEquals(intent.getStringExtra("media_url"), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// media_url is a link that DropboxStandIn serves with no token check, so the test can open
		// it directly.
		assertEquals("d.mp4", new String(new URL(video.getVideoURIString()).openStream().readAllBytes()));
	}

	@Test
	public void missingLinkStartsNoPlayer() throws Exception {
		logIn(new Intent());
		// With the tokens revoked, the link request fails, so no player starts.
		dropbox.revokeTokens();
		open("d.mp4");
		assertSpinnerClosedWith("An error has occurred");
		assertNull(shadowOf(app.get()).getNextStartedActivity());
	}

	@Test
	public void showsStartPageOnlyOnConnectedDevice() throws Exception {
		// The launches are in order: no device, a device with no connected display, then TV. Only
		// the last shows a start page, and it uses the default image.
		Host.launch(new Intent());
		assertNull(startPage());
		Host.launch(new Intent().putExtra("DEVICE_INFO_KEY", new DeviceInfo("Other")));
		assertNull(startPage());
		Host.launch(forTv());
		assertEquals("TV", startPage().getDisplay().getName());
		assertEquals(R.raw.start_dropbox, startImage());
	}

	@Test
	public void startingImageReplacesDefault() throws Exception {
		// A starting_image_res_id extra replaces the default image on the start page. It is also
		// handed on to the viewer arguments and the player intent.
		logIn(forTv().putExtra("starting_image_res_id", R.drawable.ic_folder));
		assertEquals(R.drawable.ic_folder, startImage());
		assertEquals(R.drawable.ic_folder, open("a.txt").getArguments().getInt("starting_image_res_id"));
		app.get().onBackPressed();
		open("d.mp4");
		assertEquals(R.drawable.ic_folder, shadowOf(app.get()).getNextStartedActivity().getIntExtra("starting_image_res_id", 0));
	}

	@Test
	public void viewerAndPlayerTakeStartPageDown() throws Exception {
		logIn(forTv());
		open("b.png");
		assertNull(startPage());
		app.get().onBackPressed();
		Host.comeBack();
		open("d.mp4");
		assertNull(startPage());
		// Leaving the activity and coming back shows the start page again.
		app.pause().stop();
		Host.comeBack();
		assertNotNull(startPage());
	}
}
