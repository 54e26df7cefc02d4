/* Stand-in for the LFilePicker library's picker screen: written from the app's calls. */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the folders and files of a folder (views built in code). A folder opens in place, ".."
 * goes up; a file ends the screen with RESULT_OK and its path in the "paths" extra.
 */
public class LFilePickerActivity extends Activity
{
	private TextView pathView;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private final ArrayList<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		pathView = new TextView(this);
		pathView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		pathView.setTextColor(Color.DKGRAY);
		int pad = Math.round(12 * getResources().getDisplayMetrics().density);
		pathView.setPadding(pad, pad, pad, pad);
		root.addView(pathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onEntryClicked(entries.get(position));
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);

		String startDir = getIntent().getStringExtra(LFilePicker.EXTRA_START_DIR);
		File dir = startDir != null ? new File(startDir) : getFilesDir();
		if(!dir.isDirectory())
			dir.mkdirs();
		showDir(dir);
	}

	private void onEntryClicked(File f)
	{
		if(f.isDirectory())
		{
			showDir(f);
		}
		else
		{
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(f.getAbsolutePath());
			Intent data = new Intent();
			data.putStringArrayListExtra(LFilePicker.RESULT_PATHS, paths);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void showDir(File dir)
	{
		pathView.setText(dir.getAbsolutePath());
		entries.clear();
		ArrayList<String> names = new ArrayList<String>();

		File parent = dir.getParentFile();
		if(parent != null && parent.canRead())
		{
			entries.add(parent);
			names.add("..");
		}

		File[] files = dir.listFiles();
		if(files != null)
		{
			// folders first, then by name
			Arrays.sort(files, new Comparator<File>()
			{
				@Override
				public int compare(File a, File b)
				{
					if(a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for(File f : files)
			{
				if(f.isHidden())
					continue;
				entries.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}

		adapter.clear();
		adapter.addAll(names);
		adapter.notifyDataSetChanged();
	}
}
