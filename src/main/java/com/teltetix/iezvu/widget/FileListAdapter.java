/*
 * Turns a list of Dropbox Metadata into TextView rows, each showing the entry's name after a
 * folder or file icon.
 */
package com.teltetix.iezvu.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.viewsonic.vpresenterpro.R;

import java.util.List;

/**
 * A row a Dropbox entry: its name, after an icon that tells a folder from a file.
 */
public class FileListAdapter extends ArrayAdapter<Metadata> {
	public FileListAdapter(Context context, List<Metadata> entries) {
		super(context, android.R.layout.simple_list_item_1, entries);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses simple_list_item_1, whose root is a TextView. The
		// text it sets from toString is replaced next.
		TextView row = (TextView) super.getView(position, convertView, parent);
		Metadata meta = getItem(position);
		row.setText(meta.getName());
		// Only FolderMetadata gets the folder icon. The zeros leave the other three sides empty,
		// including on a reused row.
		row.setCompoundDrawablesWithIntrinsicBounds(
				meta instanceof FolderMetadata ? R.drawable.ic_folder : R.drawable.ic_file, 0, 0, 0);
		return row;
	}
}
