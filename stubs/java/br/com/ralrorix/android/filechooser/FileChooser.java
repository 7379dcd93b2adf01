/*
 * Small replacement written for this project for the file chooser activity (not served by any
 * package registry). It lists a folder, starting at the external storage (the app's files when
 * that can't be read): its subfolders, to open, and the files whose names end with one of the
 * extensions in the extra "filterFileExtension" (ArrayList<String> such as ".pdf"; all files
 * without it). Picking a file returns its path in the extra "fileSelected" with RESULT_OK; back
 * cancels. The list view is built in code.
 */
package br.com.ralrorix.android.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooser extends Activity {

	private ArrayList<String> extensions;
	private File root;
	private ListView listView;
	/** The files shown, in list order. */
	private final List<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extensions = getIntent().getStringArrayListExtra("filterFileExtension");
		listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = entries.get(position);
				if (file.isDirectory()) {
					showFolder(file);
				} else {
					Intent data = new Intent();
					data.putExtra("fileSelected", file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		root = Environment.getExternalStorageDirectory();
		if (root == null || !root.isDirectory() || !root.canRead())
			root = getFilesDir();
		showFolder(root);
	}

	/** Lists the folder: ".." (above the starting folder only), subfolders, then the matching files. */
	private void showFolder(File folder) {
		setTitle(folder.getAbsolutePath());
		entries.clear();
		List<String> names = new ArrayList<String>();
		if (!folder.equals(root)) {
			entries.add(folder.getParentFile());
			names.add("..");
		}
		File[] files = folder.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		for (File file : files)
			if (file.isDirectory()) {
				entries.add(file);
				names.add(file.getName() + "/");
			}
		for (File file : files)
			if (file.isFile() && matches(file.getName())) {
				entries.add(file);
				names.add(file.getName());
			}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean matches(String name) {
		if (extensions == null || extensions.isEmpty())
			return true;
		String lower = name.toLowerCase();
		for (String ext : extensions)
			if (lower.endsWith(ext.toLowerCase()))
				return true;
		return false;
	}
}
