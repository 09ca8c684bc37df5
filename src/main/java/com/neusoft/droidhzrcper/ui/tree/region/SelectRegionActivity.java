/*
 * Reads the whole region asset into memory in onCreate, then lists one level at a time. children
 * holds the rows shown, parent holds the code they belong to, and checked holds the picked leaves
 * in pick order. Tapping a row with children drills in and tapping a leaf toggles it. OK returns
 * the checked codes and names as two comma-joined lists, and back climbs one level.
 */
package com.neusoft.droidhzrcper.ui.tree.region;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.droidhzrcper.R;
import com.neusoft.droidhzrcper.plugins.RegionTree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 地区选择：逐级展开root下的地区，勾选没有下级的地区，确定后返回勾选的代码和名称
 */
public class SelectRegionActivity extends Activity {
	// 地区数据，每行: 代码,上级代码,名称
	private static final String REGION_FILE = "region.txt";

	/**
	 * Every asset line is split on commas and read as [0] code, [1] parent code and [2] name, so a
	 * name containing a comma keeps only its first part.
	 */
	private final List<String[]> regions = new ArrayList<String[]>();
	// 当前列出的地区
	private final List<String[]> children = new ArrayList<String[]>();
	// 已勾选的地区，代码 -> 名称，按勾选顺序
	private final Map<String, String> checked = new LinkedHashMap<String, String>();
	/**
	 * Code whose children are listed now; onBackPressed compares it with getRoot to decide between
	 * climbing and closing.
	 */
	private String parent;
	/**
	 * Cap on checked regions; it is 0 when the extra is missing, which blocks any new check.
	 */
	private int size;

	private ArrayAdapter<String> adapter;
	private TextView checkedText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_region);
		try {
			// Read on the main thread before the views are set up; an IOException is rethrown
			// unchecked, so a missing asset makes onCreate throw.
			BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(REGION_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				regions.add(line.split(","));
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		Intent intent = getIntent();
		size = intent.getIntExtra(RegionTree.SIZE, 0);
		String code = intent.getStringExtra(RegionTree.CODE);
		String name = intent.getStringExtra(RegionTree.NAME);
		// Pre-checks the given regions by pairing the i-th code with the i-th name, so name needs
		// at least as many comma-separated parts as code. An empty or null code skips this, and
		// pre-checked entries count against size.
		if (!TextUtils.isEmpty(code)) {
			String[] codes = code.split(",");
			String[] names = name.split(",");
			for (int i = 0; i < codes.length; i++) {
				checked.put(codes[i], names[i]);
			}
		}

		checkedText = (TextView) findViewById(R.id.region_checked);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.region_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View item, int position, long id) {
				// Positions match children because show fills it and the adapter in the same loop.
				String[] region = children.get(position);
				// A region with children is only opened, never checked. For a leaf, remove gives
				// back the old name when it was checked, so a second tap unchecks it; null means
				// it was not checked, so it is added only while under size. Example: with size 1
				// and 110000 pre-checked, tapping another leaf shows the limit toast, and tapping
				// 110000 first frees the slot.
				if (hasChildren(region[0])) {
					show(region[0]);
				} else if (checked.remove(region[0]) == null) {
					if (checked.size() < size) {
						checked.put(region[0], region[2]);
					} else {
						Toast.makeText(SelectRegionActivity.this, getString(R.string.region_size_limit, size), Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after every tap, including drilling in, so the top text always matches
				// checked.
				showChecked();
			}
		});
		findViewById(R.id.region_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// keySet and values of the LinkedHashMap walk the same insertion order, so the
				// i-th code matches the i-th name; with nothing checked both are empty strings.
				result.putExtra(RegionTree.CODE, TextUtils.join(",", checked.keySet()));
				result.putExtra(RegionTree.NAME, TextUtils.join(",", checked.values()));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		// Both calls use checkedText and adapter, so they must come after the view lookups; the
		// pre-checked names appear before any tap.
		showChecked();
		show(getRoot());
	}

	/**
	 * Overridden to fix the starting level; here it comes from the ROOT extra, where "0" lists the
	 * top-level rows.
	 */
	protected String getRoot() {
		return getIntent().getStringExtra(RegionTree.ROOT);
	}

	/**
	 * Scans all regions linearly on each call.
	 */
	private boolean hasChildren(String code) {
		for (String[] region : regions) {
			if (region[1].equals(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 在列表上方显示已勾选的地区名称
	 */
	private void showChecked() {
		checkedText.setText(TextUtils.join(",", checked.values()));
	}

	/**
	 * 列出code的下级地区
	 */
	private void show(String code) {
		// Clearing children and the adapter together keeps list positions equal to children
		// indexes.
		parent = code;
		children.clear();
		adapter.clear();
		for (String[] region : regions) {
			if (region[1].equals(code)) {
				children.add(region);
				adapter.add(region[2]);
			}
		}
	}

	/**
	 * 返回上一级，在根上时取消
	 */
	@Override
	public void onBackPressed() {
		// At the root the default back finishes with no result set, which the caller receives as
		// RESULT_CANCELED.
		if (parent.equals(getRoot())) {
			super.onBackPressed();
			return;
		}
		// Finds the record of the shown parent and lists its own parent's children, which is the
		// level above; if the code has no record, nothing happens.
		for (String[] region : regions) {
			if (region[0].equals(parent)) {
				show(region[1]);
				return;
			}
		}
	}
}
