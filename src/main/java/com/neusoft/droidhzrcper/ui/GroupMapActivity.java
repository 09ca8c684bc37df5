/*
 * Shows the labels from group_map_labels; a tap returns RESULT_OK carrying the string at the same
 * index of group_map_pages under GroupMap.RETURN_PAGE, then finishes.
 */
package com.neusoft.droidhzrcper.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.neusoft.droidhzrcper.R;
import com.neusoft.droidhzrcper.plugins.GroupMap;

/**
 * 功能分组列表，点击一项把该项对应的页面返回给GroupMap插件
 */
public class GroupMapActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.group_map_labels)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The two arrays are paired by index, so their orders must match; in the tests row 1
		// yields notice.html.
		String page = getResources().getStringArray(R.array.group_map_pages)[position];
		setResult(RESULT_OK, new Intent().putExtra(GroupMap.RETURN_PAGE, page));
		finish();
	}
}
