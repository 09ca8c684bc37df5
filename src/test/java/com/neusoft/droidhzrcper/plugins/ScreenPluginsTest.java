/*
 * Tests plugins that open a screen. Each call goes through HostActivity, and the started intent is
 * checked to name the expected activity before that activity is built with it. The test then taps
 * the screen, and the screen's result code and intent go back through the host to the plugin. The
 * plugin's last callback result is compared as JSON text. Region cases depend on the row order of
 * the region asset, and the position numbers index its rows.
 */
package com.neusoft.droidhzrcper.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.droidhzrcper.R;
import com.neusoft.droidhzrcper.ui.GroupMapActivity;
import com.neusoft.droidhzrcper.ui.tree.region.SelectHBRegionActivity;
import com.neusoft.droidhzrcper.ui.tree.region.SelectRegionActivity;
import com.wintone.passportreader.sdk.CameraActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.HostActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * 打开界面的插件：经宿主启动界面，界面的结果再经宿主交回插件的回调
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPluginsTest {
	private HostActivity host;
	/**
	 * Shared by every call in a test, so it holds only the latest result.
	 */
	private final CallbackContext callback = new CallbackContext();

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	/** 像网页那样调用插件，返回插件启动的界面 */
	private <T extends Activity> T open(CordovaPlugin plugin, String action, JSONArray args, Class<T> screen) throws Exception {
		host.exec(plugin, action, args, callback);
		// Consumes the intent the plugin started, which is then checked to name the expected
		// screen and used to build it.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** 像Android那样把界面的结果交给宿主 */
	private void returnResult(Activity screen) {
		// The screen must have finished, from a tap, OK or back at the root, before its result is
		// passed on.
		assertTrue(screen.isFinishing());
		ShadowActivity shadow = shadowOf(screen);
		// The screen's intent is the one the host started, so the shadow can match it to its
		// request code.
		shadowOf(host).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	private void tap(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// A null view and id 0 are enough because both screens read only the position.
		list.performItemClick(null, position, 0);
	}

	/** 依次点列表中的地区，再点确定 */
	private void pick(Activity screen, int... positions) {
		for (int position : positions) {
			tap(screen, R.id.region_list, position);
		}
		screen.findViewById(R.id.region_ok).performClick();
		returnResult(screen);
	}

	private void assertResult(String json) {
		assertTrue(callback.isOk());
		// Compares the message's text form, so key order counts as well as values.
		assertEquals(json, callback.getMessage().toString());
	}

	private JSONArray regionParams(int size, String code, String name) throws Exception {
		// Root "0" starts at the top-level rows of the region asset.
		return new JSONArray().put(new JSONObject().put("size", size).put("code", code).put("name", name).put("root", "0"));
	}

	@Test
	public void openMapHandsThePickedPageBack() throws Exception {
		GroupMapActivity screen = open(new GroupMap(), "openMap", new JSONArray(), GroupMapActivity.class);
		tap(screen, android.R.id.list, 1);
		returnResult(screen);
		// Row 1 of the pages array is returned under return_page.
		assertResult("{\"return_page\":\"notice.html\"}");

		// close answers with an error whose message is the integer 0.
		host.exec(new GroupMap(), "close", new JSONArray(), callback);
		assertFalse(callback.isOk());
		assertEquals(0, callback.getMessage());
	}

	@Test
	public void regionTreeHandsTheCheckedRegionsBack() throws Exception {
		SelectRegionActivity screen = open(new RegionTree(), "open", regionParams(2, "", ""), SelectRegionActivity.class);
		// Row 0 is a top-level leaf (北京市) and is checked; row 16 has children and is opened, and
		// row 1 there is 黄石市. The result keeps the check order.
		pick(screen, 0, 16, 1);
		assertEquals("北京市,黄石市", ((TextView) screen.findViewById(R.id.region_checked)).getText().toString());
		assertResult("{\"code\":\"110000,420200\",\"name\":\"北京市,黄石市\"}");
	}

	@Test
	public void hbRegionTreeStartsAtHubei() throws Exception {
		JSONArray params = new JSONArray().put(new JSONObject().put("size", 2).put("code", "").put("name", ""));
		SelectHBRegionActivity screen = open(new HBRegionTree(), "open", params, SelectHBRegionActivity.class);
		// From the Hubei root, row 1 (黄石市) is checked, row 0 opens a lower level, and that level's
		// row 0 (江岸区) is checked.
		pick(screen, 1, 0, 0);
		assertResult("{\"code\":\"420200,420102\",\"name\":\"黄石市,江岸区\"}");
	}

	@Test
	public void regionsGivenStartCheckedAndNoMoreThanSizeCanBeChecked() throws Exception {
		SelectRegionActivity screen = open(new RegionTree(), "open", regionParams(1, "110000", "北京市"), SelectRegionActivity.class);
		// With size 1 and 北京市 pre-checked, checking row 1 is refused with the toast; tapping row 0
		// then unchecks 北京市 and frees the slot for row 1 (天津市).
		tap(screen, R.id.region_list, 1);
		assertEquals("最多只能选择1个地区", ShadowToast.getTextOfLatestToast());
		pick(screen, 0, 1);
		assertResult("{\"code\":\"120000\",\"name\":\"天津市\"}");
	}

	@Test
	public void backGoesUpAndCancelsAtRoot() throws Exception {
		SelectRegionActivity screen = open(new RegionTree(), "open", regionParams(2, "", ""), SelectRegionActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.region_list);
		// Row 16 has 13 children; one back shows the 34 top-level rows, and a second back at the
		// root finishes without a result, which gives an error.
		tap(screen, R.id.region_list, 16);
		assertEquals(13, list.getCount());
		screen.onBackPressed();
		assertEquals(34, list.getCount());
		screen.onBackPressed();
		returnResult(screen);
		assertFalse(callback.isOk());
	}

	@Test
	public void regionParamsWithoutSizeGiveAnError() throws Exception {
		// Without size the plugin must answer with an error and start no screen.
		JSONArray params = new JSONArray().put(new JSONObject().put("code", "").put("name", "").put("root", "0"));
		host.exec(new RegionTree(), "open", params, callback);
		assertFalse(callback.isOk());
		assertNull(shadowOf(host).getNextStartedActivityForResult());
	}

	@Test
	public void scanHandsTheCardBack() throws Exception {
		IdCardScanner scanner = new IdCardScanner();
		// The camera screen here finishes cancelled on create, which the plugin reports as Scan
		// Cancelled.
		CameraActivity camera = open(scanner, "scan", new JSONArray(), CameraActivity.class);
		returnResult(camera);
		assertFalse(callback.isOk());
		assertEquals("Scan Cancelled", callback.getMessage());

		for (String sex : new String[] { "男", "女" }) {
			host.exec(scanner, "scan", new JSONArray(), callback);
			// A hand-built result: SCAN_RESULT_TEXT becomes result_flag, the other extras become
			// lower-case keys, and sex 男 maps to "1" and 女 to "2".
			Intent data = new Intent().putExtra("SCAN_RESULT_TEXT", "1").putExtra("NAME", "张三").putExtra("SEX", sex)
					.putExtra("NATION", "汉").putExtra("ADDR", "湖北省武汉市").putExtra("BIRTH", "19800101").putExtra("IDNUM", "42010219800101001X");
			// Delivers the result directly against the intent just started, without building a
			// screen.
			shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
			assertResult("{\"result_flag\":\"1\",\"name\":\"张三\",\"sex\":\"" + ("男".equals(sex) ? "1" : "2")
					+ "\",\"nation\":\"汉\",\"addr\":\"湖北省武汉市\",\"birth\":\"19800101\",\"idnum\":\"42010219800101001X\"}");
		}

		// An unknown action gets the Invalid Action message.
		host.exec(scanner, "read", new JSONArray(), callback);
		assertEquals("Invalid Action", callback.getMessage());
	}
}
