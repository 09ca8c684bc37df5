/*
 * Same picker as its parent, but getRoot ignores the intent's ROOT extra.
 */
package com.neusoft.droidhzrcper.ui.tree.region;

/**
 * 湖北省的地区选择，根为湖北省(420000)
 */
public class SelectHBRegionActivity extends SelectRegionActivity {
	private static final String HUBEI = "420000";

	@Override
	protected String getRoot() {
		return HUBEI;
	}
}
