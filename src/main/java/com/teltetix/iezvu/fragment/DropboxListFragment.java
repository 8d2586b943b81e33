/*
 * Lets a user sign in to Dropbox, browse its folders in a list and open entries. Folders are
 * listed again, documents and photos are downloaded and shown in a viewer fragment, and video or
 * audio is streamed to the player through a temporary link. On each resume, restoreSession takes a
 * token from shared preferences or from the SDK's last sign-in result, builds the one DbxClientV2
 * and lists currentPath. ListFolderTask does the listing and posts its entries to MessageHandler,
 * which rebuilds the adapter. The loggedIn and viewerOpen flags decide whether the options menu
 * appears, and busy and viewerOpen steer back presses.
 */
package com.teltetix.iezvu.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.dropbox.DownloadFileTask;
import com.teltetix.dropbox.ListFolderTask;
import com.teltetix.ezdisplay.activity.AdvertHelper;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.activity.DocViewerFragment;
import com.teltetix.ezdisplay.activity.PhotoViewerFragment;
import com.teltetix.ezdisplay.helper.MimeTypeHelper;
import com.teltetix.util.LogUtil;
import com.teltetix.iezvu.PlayerLauncher;
import com.teltetix.iezvu.widget.FileListAdapter;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.viewsonic.vpresenterpro.R;

import java.io.File;
import java.util.List;

public class DropboxListFragment extends Fragment implements
												View.OnClickListener,
											 	AdapterView.OnItemClickListener,
											 	BackPressHandler {
	private static final String TAG = DropboxListFragment.class.toString();
	/**
	 * Created in onCreate; each folder listing reaches the ListView through a message to it.
	 */
	private MessageHandler handler = null;
	private Context context = null;
	private DeviceInfo deviceInfo = null;
	/**
	 * While true, handleBackPressed consumes the press without navigating; MessageHandler sets it
	 * back to false after every message it handles.
	 */
	private boolean busy = false;
	/**
	 * Changed only through setLoggedIn, which also refreshes the views and the menu;
	 * onCreateOptionsMenu reads it.
	 */
	private boolean loggedIn = false;
	/**
	 * True from the moment a document or photo viewer is added until the next back press; while
	 * set, the options menu is not inflated.
	 */
	private boolean viewerOpen = false;
	/**
	 * Path now listed; the empty string stands for the root, hides the up-header and stops
	 * navigating up.
	 */
	private String currentPath = "";
	private ListView listView = null;
	private ImageView dropboxIcon = null;
	private Button loginButton = null;
	private View headerView = null;
	
	/**
	 * Built once from a token by createClient and cleared only by logout; every list, download and
	 * temporary-link request goes through it.
	 */
	private DbxClientV2 client = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.handler = new MessageHandler();
		this.context = getActivity();
		// The fragment needs an arguments bundle, but the device entry may be absent, in which
		// case onStart skips the start page.
		this.deviceInfo = getArguments().getParcelable("DEVICE_INFO_KEY");
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_dropbox_list_fragment, container, false);
		
		listView = v.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		
		loginButton = v.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		dropboxIcon = v.findViewById(R.id.dropbox_icon);
		// Paired with the removal in onDestroyView, so the listener does not outlive this view.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);	
		// Inflated once with no parent so the same view can be removed and added again as the list
		// header on every listing.
		headerView = inflater.inflate(R.layout.layout_dropbox_list_header, null);
		
        updateViewVisibility();
		// A recreated view may find the client already built, so the visible state follows the
		// client instead of always showing the login screen.
		setLoggedIn(client != null);
		return v;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		if (deviceInfo != null) {
			int startImageResId = AdvertHelper.getStartImageResId(getArguments(), R.raw.start_dropbox);
			AdvertHelper.showStartPage(AdvertHelper.createStartPageArgs(getActivity(), startImageResId, "adverImage", "com.teltetix.remote.WifiDisplayFragment.standByImageResID"),
					deviceInfo, getActivity());
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which is also how a sign-in finishes: after the SDK's sign-in
        // screen returns, its token is picked up here.
        restoreSession();
    }


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		// The header row exists only below the root, so a tap on it always has a parent to go to.
		if (v.equals(headerView)) {
			// go to parent path
			tryNavigateUp();
		} else {
			// The position is resolved through the ListView, whose adapter includes the header, so
			// the header offset is already accounted for.
			final Metadata meta = (Metadata) adapter.getItemAtPosition(position);
	        if (meta instanceof FolderMetadata) {
	    	    // The lowercased path becomes currentPath and is what later gets trimmed by
	    	    // parentPath.
	    	    openFolder(meta.getPathLower());
	        } else {
	        	// File
	        	MimeTypeMap mime = MimeTypeMap.getSingleton();
	        	// For "report.pdf" the last dot is at index 6, giving "pdf"; a name with no dot
	        	// gives index -1 + 1 = 0, so the whole name is used as the extension.
	        	final String ext = meta.getName().substring(meta.getName().lastIndexOf(".") + 1);
	        	// Null for an unknown extension; the stream branch checks for null before calling
	        	// startsWith.
	        	final String type = mime.getMimeTypeFromExtension(ext);
	        	    
	        	// Document types are tested first, then photo types, then video or audio, so a
	        	// type found in more than one list goes to the first match.
	        	if (MimeTypeHelper.findMatchingType(type, DocViewerFragment.SUPPORTED_MIME_TYPES) != null) {
	        		//doc file
	        		downloadThen((FileMetadata)meta, new FileCallback() {
						@Override
						public void onFileReady(File file) {
							openDocument(file);
						}
	        		});
	        	} else if (MimeTypeHelper.findMatchingType(type, PhotoViewerFragment.SUPPORTED_MIME_TYPES) != null) {
	        		//photo file
	        		downloadThen((FileMetadata)meta, new FileCallback() {
						@Override
						public void onFileReady(File file) {
							openPhoto(file);
						}
	        		});
	        	} else if (type != null && (type.startsWith("video/") || type.startsWith("audio/"))) {
						// stream file
	        		new AsyncTask<Void, Void, String>() {
	        			// Built in onPreExecute, which runs before doInBackground, so it exists by
	        			// the time openLink dismisses it.
	        			private ProgressDialog progressDialog;
	        			@Override
	        			protected String doInBackground(Void... params) {
	        				String path = null;
	        				try {
	            				// A temporary link lets the player stream without downloading. On
	            				// failure the path stays null, and openLink closes the spinner and
	            				// shows an error.
	            				path = client.files().getTemporaryLink(meta.getPathLower()).getLink();
	        				} catch (DbxException e) {
	        			 		  e.printStackTrace();
	        				}
	        				return path;	        					
	        			}
					    @Override
					    protected void onPostExecute(String result) {
					         openLink(result);
					    }
					    
					    @Override
					    protected void onPreExecute () {
				        	progressDialog = new ProgressDialog(getActivity());
				    		progressDialog.setMessage(meta.getName());
				    		progressDialog.setIndeterminate(true);
				    		progressDialog.setProgressNumberFormat(null);
				    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        	progressDialog.setCancelable(false);	    		
				        	progressDialog.show();
					    }
					    
					    protected void openLink(String link) {
					    	progressDialog.dismiss();
					    	if (link != null) {
					        	// Folder entries took the other branch, so this entry is a file;
					        	// its size is passed on as the content length.
					        	playVideo(link, (FileMetadata)meta);
					        		
					    	} else {
					    		showToast("An error has occurred");
					    	}
					    	
					    }
					    
	        		}.execute();
	        	} else {
	               showToast("Not support this file type.");
	        	}
	        }
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// setLoggedIn, the viewer openers and handleBackPressed all call invalidateOptionsMenu,
		// which runs this again with the new flags.
		if (loggedIn && !this.viewerOpen) {
			inflater.inflate(R.menu.menu_dropboxl_list_fragment, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_dropbox_logout:
			logout();
			return true;
		case R.id.menu_dropbox_refresh:
			// Lists the same path again to pick up changes made elsewhere.
			openFolder(currentPath);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(loginButton)) {
			startLogin();
		}
	}

	@Override
	public boolean handleBackPressed() {
		boolean handled = false;
		// The flag is cleared and the menu restored, yet false is returned, so the press is left
		// to the caller.
		if (viewerOpen) {
			viewerOpen = false;
			getActivity().invalidateOptionsMenu();
			handled = false;
		} else if (busy) {
			handled = true;
		} else {
			// Returns true only if a parent listing was started; at the root the press goes back
			// to the caller.
			if (tryNavigateUp()) {
				handled = true;
			}
		}
		return handled;
	}
	
	private boolean tryNavigateUp() {
        // Once a header has been added, the ListView wraps the adapter, so the FileListAdapter is
        // unwrapped first; a null adapter means nothing has been listed yet.
        final FileListAdapter adapter = (listView.getAdapter() instanceof WrapperListAdapter) ?
			        (FileListAdapter)((WrapperListAdapter)listView.getAdapter()).getWrappedAdapter() :
			        (FileListAdapter)listView.getAdapter();
        if (adapter != null && !currentPath.isEmpty()) {
        		openFolder(parentPath());
        		return true;
        	}
        return false;
	}
	
	private String parentPath() {
		// "/photos/2019" has its last slash at index 7 and gives "/photos"; "/photos" gives "",
		// the root.
		return currentPath.substring(0, currentPath.lastIndexOf("/"));
	}
	
	private void openFolder(String path) {
		// Stored before loading, so ListFolderTask, the header check in MessageHandler and the
		// refresh item all see the new path.
		currentPath = path;
		loadFolder();
	}
	
	private void restoreSession() {
	    String accessToken = getStoredToken();
	    // A saved token wins; otherwise the SDK's sign-in result is used and saved, so later
	    // resumes work from preferences alone.
	    if (accessToken == null) {
	        accessToken = Auth.getOAuth2Token();
	        if (accessToken != null) {
	            saveToken(accessToken);
	            onTokenReady(accessToken);
	        } 
	    } else {
	        onTokenReady(accessToken);
	    }
	}
	
	private void updateViewVisibility() {
		if (client != null){
			dropboxIcon.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			dropboxIcon.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showToast(String msg) {
	    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
	
	private String getStoredToken() {
		SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    return prefs.getString("DROPBOX_V2_ACCESS_KEY", null);
	}
	
	private void saveToken(String token) {
	    SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putString("DROPBOX_V2_ACCESS_KEY", token);
	    // commit writes synchronously, so the token is on disk before the listing starts.
	    edit.commit();
	}
	
	private void clearToken() {
		SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    // clear removes every key in the "prefs" file, not just the Dropbox token.
	    edit.clear();
	    edit.commit();
	}

	/**
	 * The path is reset so the next login starts at the root. The SDK's last sign-in result is
	 * dropped too, or restoreSession would log back in with it on the next resume.
	 */
	private void logout() {
	    client = null;
	    AuthActivity.result = null;
	    currentPath = ""; // reset current path
	    clearToken();
		setLoggedIn(false);
	}
	
	private void startLogin() {
	    // The app key comes from the activity's manifest metadata and is null if that entry or the
	    // activity is missing.
	    Auth.startOAuth2Authentication(getActivity(), getAppKey());
	}
	
	private void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		if (this.loggedIn) {
			dropboxIcon.setVisibility(View.INVISIBLE);
			loginButton.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			dropboxIcon.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
		getActivity().invalidateOptionsMenu();
	}
	
	private String getAppKey() {
		String key = null;
		try {
		    ActivityInfo activityInfo = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(),
		    		PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
		    Bundle bundle = activityInfo.metaData;
		    if (bundle != null) {
		    	key = bundle.getString("dropbox_app_key");
		    }
		} catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
		}
		return key;
	}
	
	protected void openDocument(File file) {
		PlayerLauncher.getInstance().prepareForViewer(getActivity());
		Fragment viewer = new DocViewerFragment();
		// Copies this fragment's arguments so the viewer keeps every key it was given, then adds
		// the device, the file Uri and the start image.
		Bundle docArg = new Bundle(getArguments());
		docArg.putParcelable("com.teltetix.DocViewerFragment.device_info", deviceInfo);
		docArg.putParcelable("content_uri", Uri.fromFile(file));
		docArg.putInt("starting_image_res_id", AdvertHelper.getStartImageResId(getArguments(), R.raw.start_dropbox));
		viewer.setArguments(docArg);

		FragmentTransaction fr = getFragmentManager().beginTransaction();
		fr.add(R.id.fragment_content, viewer);
	    // With the back stack entry, back removes the viewer and shows the list again; viewerOpen
	    // hides the menu until then.
	    fr.addToBackStack(null);
		fr.commit();
	    this.viewerOpen = true;
		getActivity().invalidateOptionsMenu();
	}
	
	protected void openPhoto(File file) {
		PlayerLauncher.getInstance().prepareForViewer(getActivity());
		Bundle photoArg = new Bundle(getArguments());
		PhotoViewerFragment viewer = new PhotoViewerFragment();
		photoArg.putParcelable("com.teltetix.WifiDisplayFragment.device_info", deviceInfo);
		photoArg.putParcelable("content_uri", Uri.fromFile(file));
		photoArg.putBoolean("show_open_file_menu_item", false);
	    viewer.setArguments(photoArg);

		FragmentTransaction fr = getFragmentManager().beginTransaction();
		fr.add(R.id.fragment_content, viewer);
	    fr.addToBackStack(null);
		fr.commit();
	    this.viewerOpen = true;
		getActivity().invalidateOptionsMenu();
	}
	
	protected void playVideo(String mediaUrl, FileMetadata meta) {
		// The nested bundle carries the title; the duration is passed as -1, the start time as 0
		// and the size from the metadata, with autoplay on.
		Bundle videoArg = new Bundle();
        Bundle mediaBundle = new Bundle();
        mediaBundle.putString("com.teltetix.MediaPlayerWindow.title", meta.getName());
        mediaBundle.putString("com.teltetix.remote.webUrl", "");
        mediaBundle.putString("com.teltetix.MediaPlayerWindow.sid", "");
        mediaBundle.putString("com.teltetix.MediaPlayerWindow.thumbnail", "");
        
        videoArg.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", mediaBundle);
        videoArg.putLong("total_duration", -1);
        videoArg.putLong("current_time", 0);
        videoArg.putLong("content_length", meta.getSize());
        videoArg.putString("media_url", mediaUrl);
        videoArg.putBoolean("autoplay", true);
        videoArg.putBoolean("show_open_file_menu_item", false);
        videoArg.putString("subtitle_path", "");
        videoArg.putInt("starting_image_res_id", AdvertHelper.getStartImageResId(getArguments(), R.raw.start_dropbox));
        videoArg.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", deviceInfo);
        PlayerLauncher.getInstance().prepareForPlayer(getActivity());
		// prepareForPlayer is called before launchPlayer, and the player streams straight from the
		// temporary link.
		PlayerLauncher.getInstance().launchPlayer(getActivity(), videoArg, 0);
	}

	private void onTokenReady(String accessToken) {
		// The client must exist before loadFolder, since the listing task is given it.
		createClient(accessToken);
		loadFolder();
	}
	
	public void createClient(String accessToken) {
		// Only the first token builds a client; later calls keep the existing one until logout
		// sets it to null.
		if (this.client == null) {
		    // Create Dropbox client
			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(getActivity().getPackageName()).build();
			this.client = new DbxClientV2(requestConfig, accessToken);
			updateViewVisibility();
			this.setLoggedIn(client != null);
		}
	}
	
	private void loadFolder() {
        // Not cancelable, so the spinner stays up until the task reports success or failure.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Loading");
        dialog.show();
		// The task receives currentPath as it stands when execute is called.
		new ListFolderTask(client, new ListFolderTask.ListFolderCallback() {
			@Override
			public void onFolderListed(ListFolderResult result) {
                dialog.dismiss();
				// The entries go to MessageHandler as the message object, and it rebuilds the list
				// and clears busy.
				Message m = handler.obtainMessage(MessageHandler.MESSAGE_UPDATE_FILE_LIST);
				m.obj = result.getEntries();
				handler.sendMessage(m);
			}
			@Override
			public void onListFailed(Exception e) {
                dialog.dismiss();
                Log.e(TAG, "Failed to list folder.", e);
                Toast.makeText(getActivity(), "An error has occurred",
                        Toast.LENGTH_SHORT).show();
			}
        }).execute(currentPath);
	}

	/**
	 * Shows a spinner, downloads the file with DownloadFileTask and hands the local File to
	 * callback, which opens a viewer.
	 */
	private void downloadThen(final FileMetadata meta, final FileCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.title_downloading_from_dropbox);
        dialog.setMessage(meta.getName());
        dialog.show();
        new DownloadFileTask(getActivity(), client, new DownloadFileTask.DownloadCallback() {
			@Override
			public void onFileDownloaded(File file) {
                dialog.dismiss();
                // A null file or a null callback dismisses the dialog without opening anything or
                // showing an error.
                if (file != null && callback != null) {
                	callback.onFileReady(file);
                }
			}
			@Override
			public void onDownloadFailed(Exception e) {
                dialog.dismiss();
                LogUtil.error(TAG, "Failed to download file.", e);
                Toast.makeText(getActivity(), "An error has occurred",
                        Toast.LENGTH_SHORT).show();
			}
        }).execute(meta);
	}

	private interface FileCallback {
		public void onFileReady(File file);
	}
	
	private class MessageHandler extends Handler {
		/**
		 * The only message type handled; any other what value just clears busy.
		 */
		public static final int MESSAGE_UPDATE_FILE_LIST = 5566;
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_UPDATE_FILE_LIST:
            	// The adapter is cleared first, so the header can be removed and added again
            	// before the new adapter is attached.
            	listView.setAdapter(null);
            	listView.removeHeaderView(headerView);
            	List<Metadata> entries = (List<Metadata>)msg.obj;
            	// For "/photos" the header is added to lead back to the root; at the root "" it is
            	// left off.
            	if (!currentPath.isEmpty()) {
            		listView.addHeaderView(headerView);
            	}
            	// context is the activity captured in onCreate.
            	listView.setAdapter(new FileListAdapter(context, entries));
            	listView.setVisibility(View.VISIBLE);
            	break;
            default:
                break;
            }
            // Reached for every message, so a listing always leaves busy false.
            busy = false;
        }
	}
	
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			// The listener can fire after the fragment has left its activity, so it does nothing
			// then.
			if (listView == null || getActivity() == null) {
				return;
			}
			final ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
			// Only an action bar drawn over the content needs the list pushed down; a hidden bar
			// or one of height 0 gives a margin of 0.
			if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
				int actionbarHeight = getActivity().getActionBar().getHeight();
				if (!getActivity().getActionBar().isShowing() || actionbarHeight == 0) {
					actionbarHeight = 0;
				}
				// setLayoutParams starts a new layout, which fires this listener again, so params
				// are set only when the margin really changes, ending the loop.
				if (actionbarHeight != p.topMargin) {
					p.topMargin = actionbarHeight;
					p.bottomMargin = actionbarHeight;
					listView.setLayoutParams(p);
				}
			} 
		}

	};

	
}
